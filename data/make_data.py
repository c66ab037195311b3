#!/usr/bin/env python3
# Writes the game data that both MIDlets read from the jar root
# (srpg.save.GameSession, 240x320, and game.savedata.SrpgCanvas, 176x208).
#
# Run from the project root:   python3 data/make_data.py
# It (re)writes src/main/resources/*; Python 3 standard library only.
#
# Layout (every 16-bit value little-endian):
#   p        8 palettes x 256 x u16 0RGB: 4 map banks, 2 unit/portrait, 2 battle/UI.
#            Group g (16 entries) = BASE colours, entry 3 = ACCENT[g].
#   i        u8 count, u8 0, count x 288 bytes: 24x24 unit tiles, 4 bpp, low nibble left.
#   e        u8 count, u16 size lo, u16 size hi, then per frame u8 w, u8 h, u8 0,
#            w*h/2 bytes. 1-5 battle commands, 6 marker, 7-16 digits, 17 hero,
#            19-22 hero poses, 23 slime, 25-26 slime poses, 58-61 portraits
#            (58+unit id; dialogue face n is frame 57+n), the rest 2x2 blanks.
#   r        1 sprite set (size 16x16, 12 cells: down, up, left, right, walk cells),
#            size list of /r1, 2 stage entries (both -> /r1 offset 0).
#   r1       the map: u8 W, u8 H, 2 pad, lower layer, upper layer (tile, attr),
#            2-bit layer codes, u16 0 (no stage strings).
#   t0, t1   16x16 tile sets: u8 count, count x 128 bytes, 126 flag bytes (bit 0 walkable).
#   bm0 bm1 bm4 bm5 bm6   battle backdrop of the stage (GameSession only).
#   s        u16 code length, script, u16 char count, char table. The script's first
#            command puts the directory at char 6 (D+k = char 6+k); chars 3-5 are the
#            battle enemy ids (D+33 = 3); New game and Continue resume at pc 3.
#   *.png    plain placeholders (f.png and bg.png transparent).
#
# The game plays stage 2 (the per-stage tables of the code give stage 2: tile sets
# /t0 + /t1 with tile animation, palettes 0/1, backdrops {0,1,4,5,6}, battle
# enemy list read at chars 3..5 by both ports). Stage 1 is an unused copy.
# Map 20x24. The hero stands on tile (6,5) facing up: the signpost is above him
# (tile (6,4)), the elder on his left (5,5), the shopkeeper on his right (7,5),
# the gate tiles (6,6)-(6,7) below him end the game (face down, confirm).
# Talk/examine: key 5 in GameSession, right soft key in SrpgCanvas.
# The elder offers: a fight with one slime, a fight with three, random
# encounters on/off (flag 1), a text screen, leave.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def w16(v):
    return struct.pack('<H', v & 0xFFFF)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- pixels
def canvas(w, h, v=0):
    return [[v] * w for _ in range(h)]


def rect(c, x, y, w, h, v):
    for yy in range(y, y + h):
        for xx in range(x, x + w):
            c[yy][xx] = v
    return c


def dots(c, v, pts):
    for x, y in pts:
        c[y][x] = v
    return c


def pack4(c):
    out = bytearray()
    for row in c:
        for x in range(0, len(row), 2):
            out.append(row[x] | row[x + 1] << 4)
    return bytes(out)


# ---------------------------------------------------------------- /p
BASE = [0, 0x000, 0xFFF, 0, 0x0A0, 0x00F, 0xFF0, 0x0FF, 0xF0F,
        0x888, 0x444, 0x840, 0xF80, 0x8F8, 0x88F, 0xFC8]
# entry 3 per group: 0 hero red, 1 elder/slime blue (the slime stands on grass), 2 shop green,
# 10 positive numbers white, 11 negative numbers red, 15 UI = red
ACCENT = [0xF00, 0x00F, 0x0A0, 0xFF0, 0x0FF, 0xF0F, 0xF80, 0x8F8,
          0x88F, 0xFC8, 0xFFF, 0xF00, 0x888, 0x444, 0x840, 0xF00]
pal = b''.join(w16(ACCENT[g] if n == 3 else BASE[n]) for g in range(16) for n in range(16))
P = pal * 8

# ---------------------------------------------------------------- /i unit tiles
def figure(view):
    c = canvas(24, 24)
    rect(c, 4, 2, 8, 8, 15)             # head
    rect(c, 4, 2, 8, 3, 11)             # hair
    if view == 'down':
        dots(c, 1, [(6, 6), (9, 6)])
    elif view == 'up':
        rect(c, 4, 2, 8, 6, 11)
    else:                               # left
        rect(c, 8, 2, 4, 6, 11)
        dots(c, 1, [(5, 6)])
    rect(c, 3, 10, 10, 8, 3)            # body, accent colour
    rect(c, 4, 18, 3, 5, 10)            # legs
    rect(c, 9, 18, 3, 5, 10)
    return c


I = bytes([3, 0]) + b''.join(pack4(figure(v)) for v in ('down', 'up', 'left'))

# ---------------------------------------------------------------- /e frames
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
          '101101111001001', '111100111001111', '111100111101111', '111001001001001',
          '111101111101111', '111101111001111']


def digit(d):
    c = canvas(6, 8)
    for i, ch in enumerate(DIGITS[d]):
        if ch == '1':
            c[1 + i // 3][1 + i % 3] = 3
    return c


def hero(pose):
    c = canvas(16, 24)
    rect(c, 4, 1, 8, 7, 15)
    rect(c, 4, 1, 8, 2, 11)
    rect(c, 3, 8, 10, 9, 3)
    rect(c, 4, 17, 3, 6, 10)
    rect(c, 9, 17, 3, 6, 10)
    if pose:                            # poses hold a sword
        rect(c, 0, 4 + pose * 2, 3, 8, 2)
    return c


def slime(pose):
    c = rect(canvas(24, 16), 2, 4 + pose, 20, 12 - pose, 3)
    return dots(c, 1, [(8, 8 + pose), (15, 8 + pose)])


def face(col):
    c = canvas(32, 32)
    rect(c, 6, 4, 20, 22, 15)
    rect(c, 6, 2, 20, 6, col)
    dots(c, 1, [(11, 13), (20, 13), (12, 13), (19, 13)])
    rect(c, 13, 20, 6, 2, 12)
    return rect(c, 4, 26, 24, 6, 3)


def icon(col, shape):
    c = rect(canvas(16, 16), 1, 1, 14, 14, col)
    return rect(c, 5, 5, 6, 6, shape)


blank = canvas(2, 2)
frames = [icon(3, 2), icon(5, 2), icon(4, 2), icon(9, 2), icon(6, 1),   # 1-5 commands
          rect(canvas(8, 8), 2, 0, 4, 8, 6)]                            # 6 marker
frames += [digit(d) for d in range(10)]                                 # 7-16
frames += [hero(0), blank, hero(1), hero(2), hero(3), hero(4)]          # 17-22
frames += [slime(0), blank, slime(2), slime(4)]                         # 23-26
frames += [blank] * 31                                                  # 27-57
frames += [face(11), face(9), face(10), face(12)]                       # 58-61
edata = b''.join(bytes([len(f[0]), len(f), 0]) + pack4(f) for f in frames)
esize = sum(len(f[0]) * len(f) // 2 for f in frames)
E = bytes([len(frames)]) + w16(esize) + w16(esize >> 16) + edata

# ---------------------------------------------------------------- /t0 /t1 tile sets
# Stage 2 animates lower-set ids 1-15, so the map uses ids 16 and up.
GRASS, WALL, SIGN, GATE, PATH = 16, 17, 18, 19, 20


def tile(kind):
    c = canvas(16, 16, {GRASS: 4, WALL: 9, SIGN: 4, GATE: 6, PATH: 15}[kind])
    if kind == GRASS:
        dots(c, 13, [(3, 4), (11, 2), (7, 9), (13, 12), (2, 13)])
    elif kind == WALL:
        rect(c, 0, 7, 16, 1, 10)
        rect(c, 0, 15, 16, 1, 10)
        rect(c, 7, 0, 1, 7, 10)
        rect(c, 3, 8, 1, 7, 10)
    elif kind == SIGN:
        rect(c, 7, 8, 2, 8, 11)
        rect(c, 2, 2, 12, 7, 11)
        rect(c, 4, 4, 8, 1, 2)
    elif kind == GATE:
        rect(c, 0, 0, 16, 2, 12)
        rect(c, 0, 14, 16, 2, 12)
    else:
        dots(c, 11, [(4, 3), (12, 9), (6, 13)])
    return pack4(c)


walk = {GRASS: 1, GATE: 1, PATH: 1}
T0 = bytes([21]) + bytes(128 * 16) + b''.join(tile(k) for k in range(16, 21)) + \
    bytes(walk.get(k, 0) for k in range(126))
T1 = bytes(127)                         # empty upper set

# ---------------------------------------------------------------- /r1 map, /bm backdrops
W, H = 20, 24
m = [[GRASS] * W for _ in range(H)]
for y in range(H):
    for x in range(W):
        if x in (0, W - 1) or y in (0, H - 1):
            m[y][x] = WALL
for x in range(3, 10):
    m[3][x] = WALL                      # wall behind the village
for y in range(8, H - 1):
    m[y][6] = PATH
for x in range(12, 17):
    m[14][x] = WALL                     # a wall in the field
m[4][6] = SIGN
m[6][6] = m[7][6] = GATE
cells = [m[y][x] for y in range(H) for x in range(W)]
R1 = bytes([W, H, 0, 0]) + b''.join(bytes([t, 0]) for t in cells) + bytes(2 * W * H) + \
    bytes([0x55] * ((W * H + 3) // 4)) + w16(0)
bgrid = [WALL if y < 6 else (PATH if y == 11 else GRASS) for y in range(16) for x in range(16)]
BM = bytes(4) + b''.join(bytes([t, 0]) for t in bgrid) + bytes(512)

# ---------------------------------------------------------------- /r
# cells 0-3: idle down, up, left, right; 4-11: walk frames (spriteFrames of the code)
# word: bits 0-8 /i tile, bits 12-15 transform index (2 = mirror)
cells_r = [1, 2, 3, 0x2003, 1, 0x2001, 2, 0x2002, 3, 3, 0x2003, 0x2003]
R = bytes([1]) + w16(0) + w16(12) + bytes([1]) + b''.join(w16(0) + w16(c) for c in cells_r) + \
    bytes([1]) + w16(len(R1)) + bytes([2]) + (bytes([1, 0]) + w16(0)) * 2


# ---------------------------------------------------------------- /s char table
class Ref:                              # a value resolved once the layout is known
    def __init__(self, kind, name):
        self.kind, self.name = kind, name


def L(name):
    return Ref('label', name)


def S(name):
    return Ref('code', name)


def X(text):
    return Ref('text', text)


blocks = []                             # (label, [values])


def block(name, *vals):
    blocks.append((name, list(vals)))


STAGE = 2
D = 6                                   # directory base (chars 0-5: battle enemy slots 3-5)
block('ZERO', 0, 0, 0, 0, 0, 0)
directory = [0] * 55
for k, v in {5: 1, 6: 1, 7: L('NONE'), 8: L('UNITS'), 9: L('ITEMS'), 10: 1, 11: L('PARTY'),
             12: X('方向键：移动\n5键、左软键：确认、对话、调查\n右软键：返回、菜单\n*键：队伍菜单\n'
                   '小屏版：5键开菜单，\n右软键对话、调查。'),
             13: X('测试用数据。\n一个村庄、一种怪物、\n两件物品、两种法术。'),
             14: L('ENEMIES'), 16: L('EFFECTS'), 17: L('INV'), 23: L('SAVEHDR'),
             24: L('ELEMENTS'), 25: L('SKILLS'), 26: L('M_TITLE'), 27: L('M_SHOP'),
             31: L('STAGES'), 32: STAGE, 33: 3, 34: STAGE, 36: L('FLAGS'), 37: 1,
             40: L('ANIMS'), 41: 3, 43: L('L_SHOP'), 44: L('L_REPORT'), 45: L('L_EQUIP'),
             46: L('L_STATUS'), 47: L('L_SLOTS'), 48: L('L_BAR'), 49: L('L_CMDS'),
             50: L('L_LVUP'), 52: 1, 53: L('RANKS'), 54: L('M_PAUSE')}.items():
    directory[k] = v
block('DIR', *directory)
# ---- saved range: party, units, skill lists, inventory, flags
block('PARTY', 0, 0, 0)
# unit: HP MP name maxHP maxMP attack speed magic class exp_hi exp_lo skills eq0-3 frame|pal<<8
block('UNITS', 60, 12, X('勇者'), 60, 12, 14, 10, 12, 0x10, 0, 0, L('SK_HERO'), 0, 0, 0, 0, 17,
      *([1, 1, X('伙伴'), 1, 1, 1, 1, 1, 0, 0, 0, L('SK_NONE'), 0, 0, 0, 0, 17] * 3))
block('SK_HERO', 2, 0x0101, 0x0202)     # skill id | learn level << 8: Heal lv1, Fire lv2
block('SK_NONE', 0)
block('INV', 0x0301, 0x0102, *([0] * 118))   # count << 8 | item: 3 Potions, 1 Sword
block('FLAGS', 0)                       # flag 1 random encounters, flag 2 sign gift taken
block('SAVEHDR', 1, L('PARTY'), None)   # length filled in below
block('NONE', X('无'))
# item: name price flags power anim second-effect description
block('ITEMS', 0, 0, 0, 0, 0, 0, 0,
      X('药水'), 10, 0x8101, 128, 0, 0, X('恢复一半生命'),
      X('铁剑'), 60, 0x0110, 5, 0, 0, X('攻击力加五'))
# skill: name MP flags power anim description
block('SKILLS', 0, 0, 0, 0, 0, 0,
      X('治疗'), 0, 0x0101, 64, 0, X('恢复四分之一生命'),
      X('火球'), 2, 0x6402, 0xFFF6, 0, X('火焰攻击一个敌人'))
# enemy: gold exp name HP frame|pal<<8 attack speed magic element drop|chance<<8
#        ai1 ai2 min|max<<8
block('ENEMIES', *([0] * 13), 30, 400, X('史莱姆'), 24, 0x0117, 16, 8, 6, 0, 0x8001, 0, 0, 0x0101)
block('EFFECTS', *([0] * 33))
block('ELEMENTS', *([0] * 36))
block('ANIMS', L('ANIM0'))
block('ANIM0', 0x0001, 6)
stage = lambda enc: [0, L('TRIGGERS'), enc, 0, X('新手村')]
block('STAGES', *stage(0), *stage(L('ENCOUNTER')))
# trigger: x1|y1<<8, x2|y2<<8, facing|kind<<8, script (facing 1 up, 2 down; kind 1 = key)
block('TRIGGERS', 2, 6 | 5 << 8, 6 | 5 << 8, 0x0101, S('EV_SIGN'),
      6 | 6 << 8, 6 | 7 << 8, 0x0102, S('EV_GATE'))
block('ENCOUNTER', 0x0110, 0xFF01)      # chance 16/256 per moving frame, slime
# unit: palette|set<<8, 0, facing|mode<<8, x|y<<8 (foot tile: stands on row y-1), talk script
# (mode 1: turns to the hero when talked to). All three draw the /i tiles, each in its own
# palette, and the code keeps a tile in two palettes at most (a third makes it rebuild the tile,
# with a System.gc(), every frame): so the elder faces up and turns, the shopkeeper faces down and
# stays, and no tile shows in three palettes at once.
block('UNITLIST', 3, 0, 0, 0x0001, 6 | 6 << 8, 0,
      1, 0, 0x0101, 5 | 6 << 8, S('EV_ELDER'),
      2, 0, 0x0002, 7 | 6 << 8, S('EV_SHOP'))
block('SHOPLIST', 2, 1, 2)


def lst(name, *texts, count=True):
    block(name, *([len(texts)] if count else []), *[X(t) for t in texts])


lst('M_TITLE', '新游戏', '继续游戏', '设置', '帮助', '关于', '退出')
lst('M_PAUSE', '返回游戏', '保存进度', '设置', '帮助', '回到标题')
lst('M_SHOP', '买入', '卖出', '离开')
lst('M_ELDER', '比试', '群战', '遇敌开关', '说明', '离开')
lst('M_YESNO', '是', '否')
lst('L_SHOP', '数量', '总价')
lst('L_REPORT', '经验', '金钱')
lst('L_EQUIP', '攻击', '防御', '力量', '速度', '智力')
lst('L_STATUS', '升级还需', '攻击', '防御', '魔攻', '魔防', '力量', '速度', '智力')
lst('L_SLOTS', '武器', '防具', '饰品', '饰品', count=False)
lst('L_BAR', '物品', '法术', '装备', '状态', '称号')
lst('L_CMDS', '攻击', '法术', '物品', '防御', '逃跑', count=False)
lst('L_LVUP', '生命', '法力', '力量', '速度', '智力')
# rank titles by rank 0-7: two ignored chars, a colour digit 0-4, the name
lst('RANKS', '--1无名', '--1见习勇者', '--3初级勇者', '--3中级勇者', '--4高级勇者',
    '--4精英勇者', '--2传奇勇者', '--2传奇勇者', count=False)

# ---- layout: blocks in order, then the texts
addr, pos, texts = {}, 0, {}
for name, vals in blocks:
    addr[name] = pos
    pos += len(vals)
blocks[[n for n, _ in blocks].index('SAVEHDR')][1][2] = addr['SAVEHDR'] - addr['PARTY']


def text_id(s):
    global pos
    if s not in texts:
        texts[s] = pos
        pos += 1 + len(s)
    return texts[s]


for _, vals in blocks:
    for v in vals:
        if isinstance(v, Ref) and v.kind == 'text':
            text_id(v.name)

# ---------------------------------------------------------------- /s script
# One-byte commands are 127 - n; pushes: 0x90+v (-16..15), two-byte form (16..24591), 0x11 lo hi.
def val(v):
    if isinstance(v, Ref):
        return addr[v.name] if v.kind == 'label' else text_id(v.name)
    return v


def setvar(k, v):
    return [('push', v), ('push', D + k), 'store']


def say(text):
    return [('push', X(text)), ('cmd', 5)]


def speaker(header, word):                       # cmd 31: face << 8 | palette << 3 | side
    return [('push', header), ('push', word), ('cmd', 31)]


def enemies(a, b, c):
    return [x for i, e in enumerate((a, b, c)) for x in (('push', e), ('push', 3 + i), 'store')]


SCRIPT = [
    ('push', D), ('cmd', 7), 'yield',                 # start-up: directory base; pc 3 = entry
    *setvar(20, 0), *setvar(34, STAGE), *setvar(32, STAGE), *setvar(37, 1),
    ('push', STAGE), ('cmd', 18), 'drop',             # load the stage; drop the 1 it pushes
    ('cmd', 3), ('push', L('UNITLIST')), ('cmd', 4),  # hero = unit 1, elder, shopkeeper
    ('cmd', 19), ('cmd', 27),                         # fade in, stage name banner
    ('label', 'LOOP'),
    *setvar(2, 4), *setvar(3, 3),                     # hint icons (GameSession redraws its own)
    ('push', 1), ('cmd', 13), ('jz', 'MENUS'),        # random encounters only with flag 1
    ('cmd', 25), ('jz', 'MENUS'),
    ('push', 0), ('cmd', 24), ('jz', 'LOST'),
    ('label', 'MENUS'), ('cmd', 2), 'yield', ('jmp', 'LOOP'),
    ('label', 'LOST'), ('cmd', 17), 'yield', ('jmp', 'LOOP'),

    ('label', 'EV_ELDER'),
    *speaker(X('村长'), 0x020B), *say('年轻人，需要帮忙吗？'), *speaker(0, 0),
    ('push', L('M_ELDER')), ('cmd', 6),
    ('jtab', ['FIGHT1', 'FIGHT3', 'TOGGLE', 'INFO']),  # 4 "leave" and -2 fall through
    'ret',
    ('label', 'INFO'),
    ('push', X('说明')), ('push', X('村长可以安排比试和群战，\n也能开关野外遇敌。\n'
                                   '店主出售药水和铁剑。\n路牌下藏有药水。\n南边的大门可以结束旅程。')),
    ('cmd', 26), 'ret',
    ('label', 'FIGHT1'), *enemies(1, 0, 0), ('jmp', 'FIGHT'),
    ('label', 'FIGHT3'), *enemies(1, 1, 1),
    ('label', 'FIGHT'), ('push', 0), ('cmd', 24), ('jz', 'LOST'),
    *say('干得好！'), 'ret',
    ('label', 'TOGGLE'),
    ('push', 1), ('cmd', 13), ('jnz', 'OFF'),
    ('push', 1), ('push', 1), ('cmd', 14), *say('村外出现了怪物。'), 'ret',
    ('label', 'OFF'),
    ('push', 0), ('push', 1), ('cmd', 14), *say('怪物都退走了。'), 'ret',

    ('label', 'EV_SHOP'),
    *speaker(X('店主'), 0x0313), *say('欢迎光临！'), *speaker(0, 0),
    ('push', L('SHOPLIST')), ('cmd', 21), *say('欢迎再来。'), 'ret',

    ('label', 'EV_SIGN'),
    *speaker(0, 0), ('push', 2), ('cmd', 13), ('jnz', 'READ'),
    ('push', 1), ('push', 2), ('cmd', 14),            # flag 2 set
    ('push', 2), ('push', 1), ('cmd', 16),            # 2 x item 1
    *say('路牌下藏着两瓶药水。'), 'ret',
    ('label', 'READ'), *say('西：村长　东：商店\n南：大门'), 'ret',

    ('label', 'EV_GATE'),
    *speaker(0, 0), *say('要结束旅程吗？'), ('push', L('M_YESNO')), ('cmd', 6),
    ('jnz', 'STAY'), ('cmd', 20), ('cmd', 28),        # fade out, end of game
    ('label', 'STAY'), 'ret',
]
OPS = {'yield': 0x18, 'ret': 0x1C, 'store': 0x13, 'load': 0x12, 'drop': 0x16}
JUMPS = {'jmp': 0x1F, 'jnz': 0x20, 'jz': 0x21}


def push_bytes(v):
    if -16 <= v <= 15:
        return bytes([0x90 + v])
    if 16 <= v <= 24591:
        return bytes([0xFF - ((v - 16) >> 8), (v - 16) & 0xFF])
    return bytes([0x11]) + w16(v)


def assemble(labels):
    code = bytearray()
    for ins in SCRIPT:
        here = len(code)
        if isinstance(ins, str):
            code.append(OPS[ins])
        elif ins[0] == 'label':
            labels[ins[1]] = here
        elif ins[0] == 'push':
            code += push_bytes(val(ins[1]))
        elif ins[0] == 'cmd':
            code.append(127 - ins[1])
        elif ins[0] in JUMPS:
            code += bytes([JUMPS[ins[0]]]) + w16(labels.get(ins[1], here) - here)
        else:                                         # jump table
            code += bytes([0x26, len(ins[1])])
            for t in ins[1]:
                code += w16(labels.get(t, here) - here)
    return code


labels = {}
assemble(labels)
CODE = assemble(labels)
chars = []
for _, vals in blocks:
    chars += [labels[v.name] if isinstance(v, Ref) and v.kind == 'code' else val(v) for v in vals]
for s, i in sorted(texts.items(), key=lambda t: t[1]):
    assert len(chars) == i
    chars += [len(s)] + [ord(ch) for ch in s]
S_FILE = w16(len(CODE)) + bytes(CODE) + w16(len(chars)) + b''.join(w16(c) for c in chars)


# ---------------------------------------------------------------- PNG
def png(w, h, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


CLEAR = (0, 0, 0, 0)
PNGS = {'f': (32, 8, CLEAR), 'bg': (1, 1, CLEAR),
        'l0': (96, 48, (200, 60, 40, 255)), 'l1': (96, 48, (40, 120, 200, 255)),
        'l2': (96, 48, (60, 160, 60, 255)), 'logo-1': (128, 64, (198, 114, 38, 255)),
        'bah': (8, 8, (220, 40, 40, 255)), 'bam': (8, 8, (40, 80, 220, 255))}
for k in range(3):
    PNGS['bah%d' % k] = (16, 16, (240, 200, 128, 255))
for k in range(1, 6):
    PNGS['b%d' % k] = (8, 8, (50 * k, 255 - 40 * k, 128, 255))
    PNGS['i%d' % k] = (16, 12, (255, 255 - 40 * k, 40 * k, 255))

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'p': P, 'i': I, 'e': E, 'r': R, 'r1': R1, 't0': T0, 't1': T1, 's': S_FILE}
    files.update(('bm%d' % k, BM) for k in (0, 1, 4, 5, 6))
    files.update((n + '.png', png(*a)) for n, a in PNGS.items())
    for name, data in sorted(files.items()):
        save(name, data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))
