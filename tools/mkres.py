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


def menu(code, index, x, y, width, rows, items, state=0):
    code.op(23, b(index), b(state), b(1), h(x), h(y), h(width), b(rows), b(1), b(len(items)), *[s(t) for t in items])
    code.data += struct.pack(">b", 0)
    return code


def title(c):
    c.label("top")
    c.op(22, s("HENRI"), s("%hHENRI%r%hEnglish edition%r%hTap or press ENTER%w"))
    c.op(62)
    c.label("menu")
    menu(c, 0, 330, 200, 300, 4, ["CHALLENGE MODE", "PRACTICE MODE", "CRAZY MODE", "INFO"])
    c.op(24, b(0))
    c.op(14, h(0), i(0), i(0), L("challenge"))
    c.op(14, h(0), i(1), i(1), L("practice"))
    c.op(14, h(0), i(2), i(2), L("crazy"))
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


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "scr_title": script([("TITLE", ["top", "menu", "challenge", "practice", "crazy"], title)]),
        "img_cursor.png": png(16, 16),
        "img_mappng": frame_set([png(240, 60)]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
