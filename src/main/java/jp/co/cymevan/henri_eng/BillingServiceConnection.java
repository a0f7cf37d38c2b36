/*
 * Binding callbacks for AppBilling: they store or clear its billing interface and move setupState
 * so runSetupStep reacts.
 */
package jp.co.cymevan.henri_eng;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingServiceConnection implements ServiceConnection 
{
	final AppBilling billing;

	BillingServiceConnection(AppBilling billing) 
	{
		this.billing = billing;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) 
	{
		this.billing.service=IInAppBillingService.Stub.asInterface(binder);
		billing.setupState++;
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		this.billing.service=null;
		billing.serviceBound=false;
		// State 3 makes the next runSetupStep reset to 0 and report completion.
		billing.setupState=3;
	}
}
