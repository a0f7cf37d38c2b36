#!/usr/bin/env python3
"""Writes the game's data into res/drawable: the scripts, the frame sets and placeholder images.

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
                self.data += struct.pack(">B", self.order.index(value))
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


def png(width, height, paint):
    """paint(x, y) gives a pixel's RGBA bytes."""
    raw = b"".join(b"\x00" + b"".join(paint(x, y) for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def solid(colour, inside=lambda x, y: True):
    """A placeholder's one solid shape: opaque colour where inside(x, y), clear elsewhere."""
    return lambda x, y: bytes(colour) + b"\xff" if inside(x, y) else bytes(4)


def disc(cx, cy, r):
    return lambda x, y: (x - cx + 0.5) ** 2 + (y - cy + 0.5) ** 2 <= r * r


# the chip page's pictures: 1 ground, 2 wall, 3 and 4 the flower's two frames
CHIP_SHAPES = {1: solid((150, 90, 40)), 2: solid((110, 110, 125)),
               3: solid((230, 40, 40), disc(10, 12, 6)), 4: solid((250, 150, 210), disc(10, 10, 7))}


def chips(x, y):
    """The chip page: 20x20 chips in 12 columns."""
    chip = y // 20 * 12 + x // 20
    return CHIP_SHAPES[chip](x % 20, y % 20) if chip in CHIP_SHAPES else bytes(4)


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
    stage_table(c)
    c.op(103)
    c.op(513, h(100), h(253), h(480))
    c.op(517, h(-1))
    c.op(22, s("HENRI"), s("%hHENRI%r%h%is=5:English edition%ie%r%hTap or press ENTER%w"))
    c.op(62)
    c.label("menu")
    menu(c, 0, 330, 160, 300, 4, ["CHALLENGE MODE", "PRACTICE MODE", "CRAZY MODE", "EVENT", "EVENT SCENE",
                                  "INFO", "GAME SERVICES", "PURCHASES"])
    c.op(24, b(0))
    c.op(5, h(8), L("mode"), L("mode"), L("mode"), L("event"), L("scene"), L("info"), L("info"), L("purchases"))
    c.label("mode")
    c.op(17, h(2), h(0))                        # variablesB[2]: the mode picked
    c.op(69)                                    # free to play, or its dialog
    c.op(76)
    c.op(14, h(1), i(1), i(1), L("play"))
    c.op(70)
    c.op(2, L("menu"), h(0))
    c.label("play")
    c.op(79)                                    # a run in this mode
    c.op(55, h(0))                              # its first stage
    c.op(1)
    c.label("info")
    c.op(20, h(0), i(-2), i(3), i(4))           # INFO 3, GAME SERVICES 4
    c.op(17, h(2), h(0))
    c.op(69)
    c.op(76)
    c.op(70)
    c.op(2, L("menu"), h(0))
    c.label("purchases")
    c.op(74)                                    # restore the purchases?
    c.op(76)
    c.op(2, L("menu"), h(0))
    c.label("event")
    # call the event script in another slot and wait for it to end
    c.op(8, s("scr_event"), s("EVENT"), h(0))
    c.op(2, L("menu"), h(0))
    c.label("scene")
    c.op(8, s("scr_event"), s("SCENE"), h(0))
    c.op(2, L("menu"), h(0))


# The stage table (op 96): mode, stage count, then per stage its script, map frame set and the index
# of its frames there, its picture and its title; then the chip pages of img_mappng each stage uses.
STAGES = [
    [("scr_stage1", "map_stages", 0, "img_stage", "STAGE 1"), ("scr_stage2", "map_stages", 1, "img_stage", "STAGE 2")],
    [("scr_crazy1", "map_stages", 2, "img_stage", "CRAZY 1")],
]


def stage_table(c):
    for mode, stages in enumerate(STAGES):
        args = [h(mode), h(len(stages))]
        for script_name, frames, index, picture, name in stages:
            args += [s(script_name), s(frames), h(index), s(picture), s(name)]
        args += [h(mode)]
        for stage in range(len(stages)):
            args += [h(stage), h(1), h(0)]
        args += [h(-1)]
        c.op(96, *args)


def result(c):
    c.op(82)                                    # the results
    c.op(15, h(4), i(0), i(0), L("read"))       # variablesB[4]: cleared
    c.op(15, h(2), i(2), i(2), L("crazy"))      # variablesB[2]: the mode
    c.op(116, h(0))                             # the clear time to the mode's leaderboard
    c.op(117, h(0))                             # and the mode's achievement
    c.op(2, L("read"), h(0))
    c.label("crazy")
    c.op(116, h(1))
    c.op(117, h(2))
    c.label("read")
    c.op(0)
    c.op(83)                                    # until they are read
    c.op(81)
    c.op(7, s("scr_title"), s("TITLE"), h(0))


def stage1(c):
    c.op(505, s("bgm_stage"), h(0))
    c.op(67, h(0), h(40), h(240))               # start
    c.op(67, h(2), h(300), h(200))              # stars
    c.op(67, h(2), h(460), h(200))
    c.op(67, h(3), h(560), h(240))              # an enemy
    c.op(67, h(1), h(740), h(240))              # the goal
    c.op(52)
    c.op(64)
    c.op(1)


def stage2(c):
    c.op(92)                                    # Henri waits
    c.op(67, h(0), h(40), h(240))
    c.op(67, h(5), h(200), h(240))              # a trigger setting flag 20
    c.op(101, h(20))
    c.op(67, h(4), h(400), h(240))              # a switch, shown by op 102
    c.op(67, h(1), h(740), h(240))              # the goal, hidden until the switch is stepped on
    c.op(52)
    c.op(64)
    c.op(107, h(3), h(0))
    c.op(102, h(1))
    c.op(88)
    c.op(22, s(""), s("STAGE 2%rStep on the switch to open the goal.%w"))
    c.op(62)
    c.op(91)                                    # Henri moves
    c.op(84)                                    # until he has landed and no enemy is left
    c.op(110)
    c.op(111)
    c.label("wait")
    c.op(2, L("trigger"), h(20))
    c.op(0)
    c.op(2, L("wait"), h(0))
    c.label("trigger")
    c.op(87)                                    # the trigger goes
    c.op(109)
    c.op(11, h(20))
    c.op(1)


def crazy1(c):
    c.op(98)                                    # twice as fast
    c.op(112, h(0), h(1))
    c.op(67, h(0), h(40), h(240))
    c.op(67, h(3), h(560), h(240))
    c.op(67, h(1), h(740), h(240))
    c.op(52)
    c.op(64)
    c.op(89)
    c.op(99)                                    # the enemy is gone
    c.op(94, h(0))
    c.op(1)


def stage_map():
    """40x15 chips: ground with a two-chip gap, a wall two chips high, a floating block, flowers in front (layer 1)."""
    width, height = 40, 15
    ground = bytearray(width * height)
    front = bytearray(width * height)
    for x in range(width):
        if x not in (18, 19):
            ground[13 * width + x] = 1
            ground[14 * width + x] = 1
    ground[11 * width + 10] = 2
    ground[12 * width + 10] = 2
    for x in (14, 15, 16):                      # a floating block
        ground[8 * width + x] = 2
    for x in (5, 25, 33):
        front[12 * width + x] = 3
    # chip info: count (two bytes, added together), then per chip picture, solid bit and animation frames,
    # animation wait
    chips = bytes([5, 0]) + bytes([0, 0, 0]) + bytes([1, 0x80, 0]) + bytes([2, 0x80, 0]) + bytes([3, 0x01, 8]) + bytes([4, 0, 8])
    layer = lambda cells: struct.pack(">HH", width, height) + bytes(cells)
    return [chips, layer(ground), layer(front)]


def event(c):
    c.op(61, h(0))
    # variables (variablesA / variablesB) and their range checks and clamps
    c.op(12, h(20), i(3))
    c.op(13, h(20), i(7))
    c.op(20, h(20), i(10), i(0), i(10))        # 3 + 10 clamped to 10
    c.op(21, h(20), i(-10), i(0), i(100))      # 7 - 10 clamped to 0
    c.op(16, h(21), h(20))                      # variablesA[21] = variablesB[20]
    c.op(17, h(21), h(20))                      # variablesB[21] = variablesA[20]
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
    # colour spans, the last one going on past the line break
    c.op(22, s("EVENT"), s("Flags and variables are set.%r%is=2:Red%ie, %is=4:green%ie and %is=6:blue%rsky%ie.%w%cA new page.%w"))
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
    for pick in range(4):
        c.label("pick%d" % pick)
        c.op(13, h(30), i(100 + pick))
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


def scene(c):
    c.op(505, s("bgm_title"), h(30))            # music, faded in over 30 frames
    c.op(500, h(2))                             # screen shake
    c.op(501, h(3), h(0))                       # fade out to palette colour 0
    c.op(9, h(8))
    c.op(501, h(4), h(0))                       # and back in
    c.op(502, h(1), h(2), h(6))                 # white and red flash
    c.op(508, h(1))                             # sepia tint
    c.op(503, h(5))
    c.op(504, h(0))
    c.op(509, h(1), h(1))                       # sound 1 when the window is pressed
    c.op(510, b(100))
    c.op(514, h(3))
    c.op(518, h(0))                             # sprite 0: load, place, loop animation 0, walk
    c.op(519, h(0), h(100), h(300), h(0), b(1))
    c.op(537, h(0), h(400), h(300), h(4))
    c.op(535, h(0), s("img_picture"))           # actor 0: a picture moving right
    c.op(527, h(0))
    c.op(532, h(0), h(50), h(50))
    c.op(534, h(0), h(2), h(0))
    c.op(528, h(0), h(0), h(1), h(0))
    c.op(533, h(0), h(150), h(1))
    c.op(536, h(0), h(2))
    c.op(523, b(0), s("img_picture"))           # picture 0: placed, cut out and scaled
    c.op(524, b(0), h(600), h(100))
    c.op(525, b(0), h(0), h(0), h(32), h(32))
    c.op(526, b(0), h(0), h(0), h(64), h(64))
    c.op(22, s("SCENE"), s("Henri dreams...%w"))
    c.op(62)
    c.op(508, h(0))
    c.op(507, h(10), h(50))                     # music down to half
    c.op(538, h(0), h(1))                       # sprite 0: animation 1 once, then back to frame 0
    c.op(539, h(0), h(0))
    c.op(531, h(0), h(0), h(0), h(0))
    c.op(529, h(0), h(0))
    c.op(530, h(0))
    c.op(520, h(0))
    c.op(521, h(0))
    c.op(523, b(0), s(""))                      # no name: the picture goes
    c.op(540, h(3), s("Once upon a time"), s("THE END"), s("\u25a0"))
    c.op(541)
    c.op(506, h(10))                            # music fades out and stops
    c.op(22, s(""), s("The scene is over.%w"))
    c.op(62)
    c.op(1)


def sprite_data():
    """One sprite (SpriteData.parse): a 16x16 tile, two frames (plain and flipped), two animations."""
    d = bytearray([1, 0, 0, 16, 16])            # sheets: x, y, w, h
    d += bytes([0])                             # no high-byte updates
    d += bytes([2])                             # frames: first part, part count, rect, -, -, alpha, -
    d += struct.pack(">10h", 0, 1, 0, 0, 16, 16, 0, 0, 0, 0)
    d += struct.pack(">10h", 1, 1, 0, 0, 16, 16, 0, 0, 0, 0)
    d += struct.pack(">H", 2)                   # parts: sheet, dx, dy, flip
    d += struct.pack(">4h", 0, 0, 0, 0) + struct.pack(">4h", 0, 0, 0, 1)
    d += bytes([2])                             # animations: first cell, duration, -
    d += struct.pack(">6h", 0, 4, 0, 0, 0, 0) + struct.pack(">6h", 4, 4, 0, 0, 0, 0)
    d += struct.pack(">H", 8) + bytes([0, 2, 1, 2, 1, 2, 0, 2])   # cells, run-length coded
    return bytes(d)


def wav():
    """A silent sound: a WAVE header with no samples."""
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8) + b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", 0)


def empty(c):
    menu(c, 2, 330, 200, 300, 3, [])
    c.op(24, b(2))
    c.op(10, h(9))
    c.op(1)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "scr_title": script([("TITLE", ["top", "menu", "mode", "play", "event", "scene", "info", "purchases"], title),
                             ("RESULT", ["crazy", "read"], result)]),
        "scr_stage1": script([("SET_DANGEON", [], stage1)]),
        "scr_stage2": script([("SET_DANGEON", ["wait", "trigger"], stage2)]),
        "scr_crazy1": script([("SET_DANGEON", [], crazy1)]),
        "map_stages": frame_set(stage_map() * 3),
        "img_stage.png": png(64, 64, solid((90, 170, 240))),
        "scr_event": script([
            ("EVENT", ["flags", "skip", "sub_done", "pick0", "pick1", "pick2", "pick3", "wrong", "sub"], event),
            ("SIDE", [], side),
            ("FINISH", [], finish),
            ("EMPTY", [], empty),
            ("SCENE", [], scene)]),
        "spr_data": frame_set([sprite_data()]),
        "spr_sheet": frame_set([png(16, 16, solid((230, 50, 140), lambda x, y: abs(2 * y - 15) <= x))]),
        "img_picture.png": png(32, 32, solid((140, 60, 200), disc(16, 16, 16))),
        "se_0.wav": wav(),
        "se_1.wav": wav(),
        "bgm_title.ogg": wav(),
        "bgm_stage.ogg": wav(),
        "img_cursor.png": png(16, 16, solid((255, 150, 0), lambda x, y: abs(2 * y - 15) <= 15 - x)),
        "img_button.png": png(200, 60, solid((30, 60, 150))),
        "img_mappng": frame_set([png(240, 60, chips)]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
