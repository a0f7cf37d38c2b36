/*
 * Wraps the Play Store in-app billing service (API version 3): binding, loading three product
 * listings, buying, consuming and listing owned in-app purchases. runSetupStep advances one phase
 * per call and returns false while setup is still in progress; BillingServiceConnection moves
 * setupState on when the binder arrives, and the load phase fills productDetails. purchaseProduct
 * either settles an item already owned or launches the purchase screen with request code 50, whose
 * result GActivity passes back to onActivityResult here. Outcomes are left in public fields such
 * as lastResponse, status, failedIndex and the string tables rather than returned, and dispose
 * unbinds the static connection.
 */
package jp.co.cymevan.henri_eng;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.co.cymevan.library.HpLib_Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBilling extends HpLib_Activity
{
	/**
	 * Activity that launches the purchase screen, so its onActivityResult is the one that receives
	 * the request-code-50 result.
	 */
	private Activity activityRef;
	private Context appContext;
	/**
	 * Static, so every instance shares one connection; bindBillingService replaces it only while
	 * serviceBound is false, and dispose unbinds and clears it.
	 */
	public static ServiceConnection serviceConnection;
	private boolean connecting=false;
	private String helperTag="IabHelper";
	/**
	 * Reset to false by setup step 0 and by a service disconnect, which makes the next bind build
	 * a fresh connection object.
	 */
	boolean serviceBound=false;
	private boolean checkedU=false;
	private boolean checkedV=false;
	private boolean checkedW=false;
	public String selectedSku="";
	private String lastSku="";
	private String developerPayload=null;
	private int selectedIndex;
	private String testProductId ="android.test.purchased";
	private String itemType="inapp";
	/**
	 * Code from the latest billing call; applyResponseCode and the loaders copy it into
	 * lastResponse, which is where callers read it.
	 */
	private int responseCode=0;
	public int purchaseResult=0;
	public int lastResponse=0;
	/**
	 * Row in productDetails of the product matched by the latest already-owned check or accepted
	 * purchase receipt.
	 */
	public int failedIndex=0;
	/**
	 * Setup phase for runSetupStep: 0 start, 1 waiting for the binder, 2 load products, 10 timed
	 * out; any other value, such as 3, resets to 0. BillingServiceConnection writes it too.
	 */
	public int setupState=0;
	int ownedCount=0;
	public int purchaseIndex=0;
	/**
	 * One row per product as filled by loadProductDetails: column 0 productId, 1 type, 2 price, 3
	 * title, 4 description. Ten rows fit.
	 */
	public String[][] productDetails=new String[10][7];
	/**
	 * Rows from loadPurchaseHistory: 0 orderId, 1 packageName, 2 productId, 3 purchaseTime, 4
	 * purchaseState, 5 developerPayload, 6 purchase token; purchaseIndex counts filled rows.
	 */
	public String[][] purchaseRecords=new String[10][7];
	public int purchaseCount = 0;
	/**
	 * Same column layout as purchaseRecords, rebuilt from blank by loadOwnedPurchases with
	 * purchaseCount as the row count.
	 */
	public String[][] ownedPurchases=new String[10][7];
	private double startTime=0;
	public int status=0;
	public boolean waitingForResult=false;
	public boolean active=false;
	public boolean ready=false;
	public boolean initialized=false;
	IInAppBillingService service;

	/**
	 * Requires a key of at least 60 characters, since characters 50 through 59 are taken; a
	 * shorter key makes substring throw StringIndexOutOfBoundsException.
	 */
	public AppBilling(Context appContext, Activity activity,String key) 
	{
		// The application context is kept for binding, unbinding and package-name lookups.
		this.appContext = appContext.getApplicationContext();
		// a slice of the key doubles as the developer payload
		developerPayload=key.substring(50, 60);
		activityRef=activity;
		serviceConnection=null;
		service=null;
		initialized=false;
	}
	/**
	 * Plain string inequality; the first argument must be non-null.
	 */
	private static boolean isDifferent(String a, String b)
	{
		return !a.equals(b);
	}
	/**
	 * Records a finished billing step: clears waitingForResult and publishes the code through both
	 * responseCode and lastResponse.
	 */
	private void applyResponseCode(int newCode)
	{
		waitingForResult=false;
		responseCode=newCode;
		lastResponse=responseCode;
	}
	
	/**
	 * Queries one SKU and writes each returned listing into row ownedCount, so the caller sets
	 * ownedCount before each call; a listing missing one of the five keys leaves its row partly
	 * written.
	 */
	private void loadProductDetails(String sku)
	{
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails=null;
		try 
		{
			// itemType inapp limits the query to one-time products rather than subscriptions.
			skuDetails = service.getSkuDetails(3, appContext.getPackageName(), itemType, querySkus);
		} 
		catch (RemoteException e) 
		{
			 e.printStackTrace();
		}
		responseCode=skuDetails.getInt("RESPONSE_CODE");
		lastResponse=responseCode;
		if (responseCode==0)
		{
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			JSONObject object = null;
			String jsonString="";
			for (String thisResponse : responseList) 
			{
				try 
				{
			          object = new JSONObject(thisResponse);
			    } 
				catch (JSONException e) 
			    {
			          e.printStackTrace();
			          object = null;
			    }
				try 
				{
					jsonString=object.getString("productId");
					productDetails[ownedCount][0]=jsonString;
					jsonString=object.getString("type");
					productDetails[ownedCount][1]=jsonString;
					jsonString=object.getString("price");
					productDetails[ownedCount][2]=jsonString;
					jsonString=object.getString("title");
					productDetails[ownedCount][3]=jsonString;
					jsonString=object.getString("description");
					productDetails[ownedCount][4]=jsonString;
				} 
				catch (JSONException e) 
				{
				}
			}
		}
	}
	
	/**
	 * Each call issues a new bindService with the current connection; a fresh connection object is
	 * made only while serviceBound is false, which setup step 0 arranges.
	 */
	private void bindBillingService()
	{
		if (!serviceBound)
		{
			serviceConnection= new BillingServiceConnection(this);
		}

		// Setting the package makes the service intent explicit, which bindService requires on
		// newer Android versions.
		Intent i=new Intent("com.android.vending.billing.InAppBillingService.BIND");
        i.setPackage("com.android.vending");
        appContext.bindService(i,serviceConnection,Context.BIND_AUTO_CREATE);
        serviceBound=true;
	}

	
	/**
	 * Returns false while setup is still in progress. Typical run: the first call in state 0
	 * stamps startTime, moves to 1 and binds; the connection callback bumps the state to 2; the
	 * next call loads three products and moves to 3; the call after that hits default, resets to 0
	 * and returns true.
	 */
	public final boolean runSetupStep()
	{
		boolean result=true;
		double timePast;
		switch (setupState)
		{
			case 0:
				serviceBound=false;
				status=0;
				// The 30-second limit below is measured from here, so the clock restarts only when
				// setup begins again at state 0.
				startTime=System.currentTimeMillis();
				setupState = setupState + 1;
				if (service!=null)
				{
					setupState = setupState + 1;
				}
				bindBillingService();
				break;
			case 1:
				if (service!=null)
				{
					setupState = setupState + 1;
				}
				bindBillingService();
				break;
			case 2:
				// When each query returns one listing, henri_1_eng lands in row 0, henri_3_eng in
				// row 1 and henri_2_eng in row 2, and ownedCount ends as the number loaded.
				ownedCount=0;
				loadProductDetails("henri_1_eng");
				// A failed query returns true without moving on, leaving setupState at 2 and
				// ownedCount at the count loaded so far; the timeout check below is skipped.
				if (lastResponse==0)
				{
					ownedCount = ownedCount + 1;
					loadProductDetails("henri_3_eng");
					if (lastResponse==0)
					{
						ownedCount = ownedCount + 1;
						loadProductDetails("henri_2_eng");
						if (lastResponse==0)
						{
							ownedCount = ownedCount + 1;
							setupState = setupState + 1;
						}
						else
						{
							return result;
						}
					}
					else
					{
						return result;
					}
				}
				else
				{
					return result;
				}
				break;
			case 10:
				// Resetting to 0 lets a later call restart setup from scratch, while status and
				// lastResponse carry the timeout to the caller.
				setupState=0;
				status=1;
				lastResponse=9;
				return result;
			// Reached after a successful load (state 3) or a disconnect; the next call starts over
			// at state 0.
			default:
				setupState = 0;
				return result;
		}
		// give up after 30 seconds
		timePast = System.currentTimeMillis() - startTime;
		// Only states 0 to 2 reach this check; after 30 seconds, state 10 makes the next call
		// report the timeout.
		if (timePast>30000)
		{
			setupState=10;
		}
		return false;
	}
	/**
	 * Returns true when the request finished without the purchase screen: the item was already
	 * owned, or itemPos was 4, which loads the purchase history instead. A false return means the
	 * screen was launched, with the outcome arriving through onActivityResult, or the buy request
	 * failed, leaving status and lastResponse set.
	 */
	public final boolean purchaseProduct(int itemPos)
	{
		boolean result=false;
		selectedIndex=itemPos;
		selectedSku="";
		if (selectedIndex!=4)
		{
			selectedSku=productDetails[itemPos][0];
			// Owned purchases are reloaded first so an item bought earlier is settled here instead
			// of being bought again.
			loadOwnedPurchases();
			String thisSku;
			for (int i=0;i<purchaseCount;i++)
			{
				if (isDifferent(selectedSku,ownedPurchases[i][2])==false)
				{
					// failedIndex ends at the last productDetails row holding this SKU.
					for (int k=0;k < ownedCount;k++)
					{
						thisSku=productDetails[k][0];
						if (isDifferent(selectedSku,thisSku)==false)
						{
							failedIndex=k;
						}
					}
					// henri_3_eng is consumed so it can be bought again, and the consume code is
					// recorded; other owned products count as success with code 0.
					if (isDifferent(selectedSku,"henri_3_eng")==false)
					{
						consumePurchase(ownedPurchases[i][6]);
						applyResponseCode(responseCode);
					}
					else
					{
						applyResponseCode(0);
					}
					return true;
				}
			}
			
			String sku=productDetails[itemPos][0];
			status=0;
			Bundle buyIntentBundle = null;
			try 
			{
				// The developer payload sent here comes back in the receipt, where
				// onActivityResult compares it before accepting the purchase.
				buyIntentBundle = service.getBuyIntent(3, appContext.getPackageName(), sku, itemType, developerPayload);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
			responseCode=buyIntentBundle.getInt("RESPONSE_CODE");
			if (responseCode==0)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				try 
				{
					// Request code 50 routes the result to GActivity.onActivityResult, which
					// passes it to this object; no fill-in intent flags are set.
					activityRef.startIntentSenderForResult(pendingIntent.getIntentSender(),50,new Intent(),Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0)
	                );
				} 
				catch (IntentSender.SendIntentException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Status 1 marks a failed buy request; applyResponseCode also clears
				// waitingForResult.
				status=1;
				applyResponseCode(responseCode);
			}
		}
		else
		{
			loadPurchaseHistory();
			applyResponseCode(0);
			result=true;
		}		
		
		return result;
	}
    /**
     * Returns true only when the service answers 0; responseCode keeps that answer, except after a
     * RemoteException, which returns false and leaves it unchanged.
     */
    public final boolean consumePurchase(String purchaseToken)
    {
        try 
        {
        	responseCode=service.consumePurchase(3,appContext.getPackageName(),purchaseToken);
        	if(responseCode == 0)
            {
            	return true;
            }
        } 
        catch (RemoteException e) 
        {
        	return false;
        }
        return false;
    }
    /**
     * Clears the service first; an IllegalArgumentException from unbindService, thrown when the
     * connection is not registered, is ignored.
     */
    public final void dispose()
    {
        try
        {
        	service=null;
        	if (serviceConnection!=null)
        	{
        		appContext.unbindService(serviceConnection);
        		serviceConnection=null;
        	}
		}
        catch (IllegalArgumentException e)
        {
		}
    	
    }

    /**
     * Fills purchaseRecords from the first page of owned in-app purchases, since a null
     * continuation token asks for that page. On success lastResponse becomes 98 rather than 0, and
     * rows past purchaseIndex keep whatever an earlier call wrote.
     */
    public final void loadPurchaseHistory()
    {
	    Bundle itemList=null;
		try 
		{
			itemList=service.getPurchases(3, appContext.getPackageName(), itemType, null);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		responseCode=itemList.getInt("RESPONSE_CODE");
		lastResponse=responseCode;
		if (responseCode==0)
		{
			lastResponse=98;
			ArrayList<String> responseList = itemList.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			JSONObject object = null;
			String jsonString="";
			purchaseIndex=0;
			for (int i = 0; i < responseList.size(); ++i)
			{
				String thisResponse = responseList.get(i);
				try 
				{
			          object = new JSONObject(thisResponse);
			    } 
				catch (JSONException e) 
			    {
			          e.printStackTrace();
			          object = null;
			    }
				try 
				{
					// A record missing a required key throws here and is skipped without advancing
					// purchaseIndex, so the next record reuses its row.
					jsonString=object.getString("orderId");
					purchaseRecords[purchaseIndex][0]=jsonString;
					jsonString=object.getString("packageName");
					purchaseRecords[purchaseIndex][1]=jsonString;
					jsonString=object.getString("productId");
					purchaseRecords[purchaseIndex][2]=jsonString;
					jsonString=object.getString("purchaseTime");
					purchaseRecords[purchaseIndex][3]=jsonString;
					jsonString=object.getString("purchaseState");
					purchaseRecords[purchaseIndex][4]=jsonString;
					jsonString=object.getString("developerPayload");
					purchaseRecords[purchaseIndex][5]=jsonString;
					// Takes the token key when present, falls back to purchaseToken, and yields an
					// empty string when neither exists.
					jsonString=object.optString("token", object.optString("purchaseToken"));
					purchaseRecords[purchaseIndex][6]=jsonString;
					purchaseIndex++;
				}
				catch (JSONException e)
				{
					
				}
			}
		}
    }
    /**
     * Like loadPurchaseHistory, but blanks all ten rows first and counts into purchaseCount, so
     * stale rows never match; lastResponse is left as it was.
     */
    public final void loadOwnedPurchases()
    {
	    Bundle itemList=null;
	    purchaseCount = 0;
	    for (int i=0;i<=ownedPurchases.length-1;i++)
	    {
	    	ownedPurchases[i][0]="";
	    	ownedPurchases[i][1]="";
	    	ownedPurchases[i][2]="";
	    	ownedPurchases[i][3]="";
	    	ownedPurchases[i][4]="";
	    	ownedPurchases[i][5]="";
	    	ownedPurchases[i][6]="";
	    }
		try 
		{
			itemList=service.getPurchases(3, appContext.getPackageName(), itemType, null);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		if (itemList.getInt("RESPONSE_CODE")==0)
		{
			ArrayList<String> responseList = itemList.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			JSONObject object = null;
			String jsonString="";
			for (int i = 0; i < responseList.size(); ++i)
			{
				String thisResponse = responseList.get(i);
				try 
				{
			          object = new JSONObject(thisResponse);
			    } 
				catch (JSONException e) 
			    {
			          e.printStackTrace();
			          object = null;
			    }
				try 
				{
					jsonString=object.getString("orderId");
					ownedPurchases[purchaseCount][0]=jsonString;
					jsonString=object.getString("packageName");
					ownedPurchases[purchaseCount][1]=jsonString;
					jsonString=object.getString("productId");
					ownedPurchases[purchaseCount][2]=jsonString;
					jsonString=object.getString("purchaseTime");
					ownedPurchases[purchaseCount][3]=jsonString;
					jsonString=object.getString("purchaseState");
					ownedPurchases[purchaseCount][4]=jsonString;
					jsonString=object.getString("developerPayload");
					ownedPurchases[purchaseCount][5]=jsonString;
					jsonString=object.optString("token", object.optString("purchaseToken"));
					ownedPurchases[purchaseCount][6]=jsonString;
					purchaseCount++;
				}
				catch (JSONException e)
				{
					
				}
			}
		}
    }
	/**
	 * For a successful purchase, the receipt's productId and developerPayload are matched against
	 * productDetails and the stored payload before failedIndex is set or henri_3_eng consumed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		if (data==null)
		{
			applyResponseCode(1005);
		}
		else
		{
			// for a purchase request the reported code is the billing response
			int response=requestCode;
			// Other request codes keep response equal to the request code itself, and that number
			// is what gets recorded.
			switch (requestCode)
			{
			case 50:
				response=data.getIntExtra("RESPONSE_CODE", 0);
				purchaseResult=1;
				lastResponse=response;
				switch (response)
				{
				case 0:
					// -1 is Activity.RESULT_OK; a cancelled or failed screen records the response
					// code alone.
					if (resultCode==-1)
					{
						String receipt=data.getStringExtra("INAPP_PURCHASE_DATA");
				    	String purchaseToken = null;
						JSONObject jo;
						String thisProductId=null;
						String thisDevPayload=null;
						try 
						{
							jo = new JSONObject(receipt);
							purchaseToken=jo.optString("token", jo.optString("purchaseToken"));
							thisProductId=jo.getString("productId");
							thisDevPayload=jo.getString("developerPayload");
				        } 
						catch (JSONException e) 
				        {
				             e.printStackTrace();
				        }
						String thisSku;
						for (int i=0;i<ownedCount;i++)
						{
							thisSku=productDetails[i][0];
							if (isDifferent(thisProductId,thisSku)==false)
							{
								// A receipt whose payload differs from the constructor's slice
								// leaves failedIndex unchanged and consumes nothing, though the
								// response code is still recorded.
								if(thisDevPayload.equals(developerPayload))
								{
									failedIndex=i;
									if (isDifferent(productDetails[i][0],"henri_3_eng")==false)
									{
										consumePurchase(purchaseToken);
										// The consume result replaces the purchase code, so a
										// failed consume is what callers see.
										response=responseCode;
									}
								}
							}
						}
					}
					break;
				case 1:
					break;
				default:
					break;
				}
			}
			applyResponseCode(response);
		}
    }	
	    		
}
