#!/usr/bin/env python3
"""Writes the game's data into res/drawable: the scripts, the frame sets and blank images.

Run from the project's root: python3 tools/mkres.py
The script file format is the one library ScriptInterpreter.loadScript reads: entry count (1 byte),
one entry name per line, a record per entry (offset 4 bytes, size 2 bytes), then per entry its label
table (count 2 bytes, a 2-byte code position per label) and its code. Numbers are big-endian,
strings are a 2-byte length and Shift_JIS text.
"""
import os
import struct
import zlib

OUT = os.path.join("res", "drawable")


class Code:
    def __init__(self):
        self.data = bytearray()
        self.labels = {}

    def label(self, name):
        self.labels[name] = len(self.data)
        return self

    def op(self, number, *args):
        self.data += struct.pack(">h", number)
        for kind, value in args:
            if kind == "b":
                self.data += struct.pack(">b", value)
            elif kind == "h":
                self.data += struct.pack(">h", value)
            elif kind == "i":
                self.data += struct.pack(">i", value)
            elif kind == "s":
                raw = value.encode("shift_jis")
                self.data += struct.pack(">H", len(raw)) + raw
            elif kind == "L":
                self.data += struct.pack(">b", self.order.index(value))
        return self


def b(v): return ("b", v)
def h(v): return ("h", v)
def i(v): return ("i", v)
def s(v): return ("s", v)
def L(v): return ("L", v)


def script(entries):
    """entries: list of (name, label names in order, function filling a Code)."""
    blobs = []
    for name, order, fill in entries:
        code = Code()
        code.order = order
        fill(code)
        table = struct.pack(">H", len(order)) + b"".join(struct.pack(">H", code.labels[n]) for n in order)
        blobs.append(table + bytes(code.data))
    head = bytearray([len(entries)])
    for name, _, _ in entries:
        head += name.encode("shift_jis") + b"\n"
    pos = len(head)
    data_start = pos + 6 * len(entries)
    records = bytearray()
    offset = data_start
    for blob in blobs:
        records += struct.pack(">IH", offset - pos + 1, len(blob))
        offset += len(blob)
    return bytes(head + records + b"".join(blobs))


def png(width, height):
    raw = b"".join(b"\x00" + b"\x00\x00\x00\x00" * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def frame_set(frames):
    """The format TouchTextureManager.loadFrameSet reads: data size, frame count, (offset, size) per frame, data."""
    data = b"".join(frames)
    head = struct.pack(">IH", len(data), len(frames))
    offset = 0
    for frame in frames:
        head += struct.pack(">II", offset, len(frame))
        offset += len(frame)
    return head + data


def menu(code, index, x, y, width, rows, items, cols=1, state=0):
    code.op(23, b(index), b(state), b(1), h(x), h(y), h(width), b(rows), b(cols), b(len(items)), *[s(t) for t in items])
    code.data += struct.pack(">b", 0)
    return code


def title(c):
    c.label("top")
    c.op(53)
    c.op(103)
    c.op(513, h(100), h(253), h(480))
    c.op(517, h(-1))
    c.op(22, s("HENRI"), s("%hHENRI%r%h%is=5:English edition%ie%r%hTap or press ENTER%w"))
    c.op(62)
    c.label("menu")
    menu(c, 0, 330, 160, 300, 4, ["CHALLENGE MODE", "PRACTICE MODE", "CRAZY MODE", "EVENT", "INFO"])
    c.op(24, b(0))
    c.op(14, h(0), i(0), i(0), L("challenge"))
    c.op(14, h(0), i(1), i(1), L("practice"))
    c.op(14, h(0), i(2), i(2), L("crazy"))
    c.op(14, h(0), i(3), i(3), L("event"))
    c.op(22, s(""), s("Meadowlark Games%rhttp://www.game-maker.example/%w"))
    c.op(62)
    c.op(2, L("menu"), h(0))
    c.label("challenge")
    c.op(22, s(""), s("CHALLENGE MODE%w"))
    c.op(62)
    c.op(2, L("menu"), h(0))
    c.label("practice")
    c.op(22, s(""), s("PRACTICE MODE%w"))
    c.op(62)
    c.op(2, L("menu"), h(0))
    c.label("crazy")
    c.op(22, s(""), s("CRAZY MODE%w"))
    c.op(62)
    c.op(2, L("menu"), h(0))
    c.label("event")
    # call the event script in another slot and wait for it to end
    c.op(8, s("scr_event"), s("EVENT"), h(0))
    c.op(2, L("menu"), h(0))


def event(c):
    c.op(61, h(0))
    # variables (counters / counters2) and their range checks and clamps
    c.op(12, h(20), i(3))
    c.op(13, h(20), i(7))
    c.op(20, h(20), i(10), i(0), i(10))        # 3 + 10 clamped to 10
    c.op(21, h(20), i(-10), i(0), i(100))      # 7 - 10 clamped to 0
    c.op(16, h(21), h(20))                      # counters[21] = counters2[20]
    c.op(17, h(21), h(20))                      # counters2[21] = counters[20]
    c.op(18, h(22), h(20))
    c.op(19, h(22), h(21))
    c.op(14, h(20), i(11), i(99), L("wrong"))   # 10 is outside 11..99: no jump
    c.op(15, h(21), i(10), i(10), L("flags"))
    c.op(2, L("wrong"), h(0))
    c.label("flags")
    c.op(10, h(5))
    c.op(2, L("skip"), h(5))                    # flag 5 set: jump
    c.op(2, L("wrong"), h(0))
    c.label("skip")
    c.op(11, h(5))
    c.op(2, L("wrong"), h(5))                   # flag 5 clear: no jump
    c.op(2, L("sub_done"), h(-6))               # negative: jump while flag 6 is clear
    c.op(2, L("wrong"), h(0))
    c.label("sub_done")
    c.op(3, L("sub"), h(0))                     # call and return
    c.op(57, h(6))
    c.op(58, h(7))
    c.op(59, h(2))
    c.op(60, h(3))
    c.op(9, h(3))
    c.op(90, h(3))
    c.op(517, h(0), h(0), h(0), h(255))         # a black outline behind the text
    c.op(512, h(28))
    c.op(522, h(1))
    c.op(511, h(2))
    c.op(22, s("EVENT"), s("Flags and variables are set.%r%is=2:Red%ie, %is=4:green%ie and %is=6:blue%ie.%w%cA new page.%w"))
    c.op(104, s("Henri\u3001a cat\u3001lives here."))
    c.op(114)
    c.op(0)                                     # the talk window holds the script until a tap
    c.op(115)
    c.op(6, s("scr_event"), s("SIDE"), h(0))    # runs beside this one
    c.op(85, s("SIDE"))                         # the same entry of this script again
    menu(c, 1, 180, 160, 280, 2, ["LEFT", "RIGHT", "THIRD", "FOURTH"], cols=2)
    c.op(26, b(1))
    c.op(24, b(1))
    c.op(5, h(4), L("pick0"), L("pick1"), L("pick2"), L("pick3"))
    c.label("pick0")
    c.op(13, h(30), i(100))
    c.op(108, s("scr_event"), s("FINISH"), h(0))
    c.label("pick1")
    c.op(13, h(30), i(101))
    c.op(108, s("scr_event"), s("FINISH"), h(0))
    c.label("pick2")
    c.op(13, h(30), i(102))
    c.op(108, s("scr_event"), s("FINISH"), h(0))
    c.label("pick3")
    c.op(13, h(30), i(103))
    c.op(108, s("scr_event"), s("FINISH"), h(0))
    c.label("wrong")
    c.op(22, s(""), s("WRONG BRANCH%w"))
    c.op(1)
    c.label("sub")
    c.op(13, h(23), i(1))
    c.op(4)


def side(c):
    c.op(0)
    c.op(21, h(24), i(1), i(0), i(10))
    c.op(1)


def finish(c):
    c.op(54)
    c.op(56)
    c.op(25, b(1))
    c.op(27, b(1))
    c.op(10, h(8))
    c.op(517, h(-1))
    c.op(511, h(1))
    c.op(22, s(""), s("%hThe event is over.%w%F"))
    c.op(62)
    c.op(1)


def empty(c):
    menu(c, 2, 330, 200, 300, 3, [])
    c.op(24, b(2))
    c.op(10, h(9))
    c.op(1)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "scr_title": script([("TITLE", ["top", "menu", "challenge", "practice", "crazy", "event"], title)]),
        "scr_event": script([
            ("EVENT", ["flags", "skip", "sub_done", "pick0", "pick1", "pick2", "pick3", "wrong", "sub"], event),
            ("SIDE", [], side),
            ("FINISH", [], finish),
            ("EMPTY", [], empty)]),
        "img_cursor.png": png(16, 16),
        "img_mappng": frame_set([png(240, 60)]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
