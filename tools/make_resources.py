#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res/ from the tables below.

The data files are the DataInputStream layouts that ResourceLoader reads; the art is blank
placeholder images of the sizes the drawing code needs, in the container that
ResourceLoader.loadImageFromResource reads; the music is three minimal MIDI files.
Run from the project's root: python3 tools/make_resources.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def b(v): return struct.pack('>b', v)
def s(v): return struct.pack('>h', v)
def i(v): return struct.pack('>i', v)


def utf(text):
    data = text.encode('utf-8')
    return s(len(data)) + data


def rows(count, lengths, cells, rows_):
    """A count, then each row as its own length followed by its cells."""
    return count(len(rows_)) + b''.join(lengths(len(r)) + b''.join(cells(v) for v in r) for r in rows_)


# ---------------------------------------------------------------- art
def png(w, h, rgb):
    """A one-colour indexed PNG (a PLTE chunk, so the recolouring code finds its palette)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def container(p):
    """The stored form: the PNG's length, then the PNG without its signature, with the four
    bytes at length/4 XOR-ed with that length (ResourceLoader.loadImageFromResource undoes it)."""
    n = len(p)
    body = bytearray(p)
    for k in range(4):
        body[(n >> 2) + k] ^= (n >> (24 - 8 * k)) & 0xFF
    return i(n) + bytes(body[8:])


def colour(name):
    h = zlib.crc32(name.encode())
    return (64 + (h & 0x7F), 64 + ((h >> 8) & 0x7F), 64 + ((h >> 16) & 0x7F))


def image(path, w, h, plain=False):
    p = png(w, h, colour(path))
    write(path + '.png', p if plain else container(p))


ACTOR_W, ACTOR_H = 24, 32
TRAP_SIZES = [(14, 18), (32, 32), (10, 10), (32, 26), (16, 16), (17, 16), (14, 13), (7, 9), (48, 16),
              (9, 51), (16, 60), (16, 60), (64, 16), (24, 14), (16, 24), (32, 32), (32, 32), (19, 17)]
IMAGES = {
    'logo': (120, 60), 'logo1': (120, 60), 'm0': (240, 320), 'load': (85, 78),
    'introduce0': (360, 200), 'introduce1': (76, 125), 'win': (120, 80), 'fail': (120, 80),
    '0': (160, 20), '1': (70, 20), '2': (240, 78), '3': (120, 60),
    'statusbar': (240, 40), 'press5': (30, 14), 'gold': (12, 12), 'sign': (54, 18),
    'circle': (240, 240), 'shuzi': (110, 10), 's0': (160, 160), 's1': (160, 160),
    'deliver': (50, 32), 'taskmsg': (28, 16),
    'pk/pk0': (80, 30), 'pk/pk1': (52, 26), 'pk/pk2': (85, 130), 'pk/pk3': (120, 24),
    'pk/pk4': (64, 16), 'pk/pk5': (54, 26), 'pk/pk6': (44, 5), 'pk/pk7': (27, 78),
    'pk/pk8': (20, 120), 'pk/pk9': (112, 42), 'pk/pk10': (48, 16), 'pk/finger': (16, 16),
    'pk/num': (70, 8), 'pk/gnum': (70, 10), 'pk/w0': (100, 120), 'pk/w1': (63, 25),
    'pk/w2': (100, 160), 'pk/bossHead': (32, 16),
    'gmenu/g0': (240, 160), 'gmenu/g1': (168, 24), 'gmenu/g2': (80, 112), 'gmenu/g3': (100, 20),
    'gmenu/g4': (62, 55), 'gmenu/g5': (213, 76), 'gmenu/g6': (200, 16), 'gmenu/g7': (40, 108),
    'gmenu/g8': (30, 30), 'gmenu/g9': (26, 10), 'gmenu/g10': (60, 95), 'gmenu/g11': (240, 30),
    'gmenu/g12': (240, 130), 'gmenu/g13': (120, 60), 'gmenu/g14': (240, 30), 'gmenu/g15': (60, 20),
    'gmenu/g16': (60, 20), 'gmenu/g17': (240, 160), 'gmenu/sp6': (100, 16), 'gmenu/sp7': (50, 104),
    'gmenu/sp8': (12, 10),
}
for n in range(1, 6):
    IMAGES['gmenu/s%d' % n] = (30, 30)
for n in range(1, 10):
    IMAGES['map/map%d' % n] = (32, 16)
for n in range(1, 8):
    IMAGES['pk/pm%d' % n] = (120, 264)
for n in range(1, 14):
    IMAGES['pk/%d' % n] = (32, 16)
for n in range(25):
    IMAGES['mg%d' % n] = (20, 20)
for n in range(40):
    IMAGES['actor/p%d' % n] = (ACTOR_W, ACTOR_H)
for n, size in enumerate(TRAP_SIZES):
    IMAGES['t%d' % n] = size

# ---------------------------------------------------------------- stages and maps
MAP_W, MAP_H = 50, 50
FLOOR, WALL = 1, 2
GROUPS = [list(range(1, 8))] + [list(range(5 * m - 2, 5 * m + 3)) for m in range(2, 13)] + [list(range(63, 70))]


def map_block():
    tiles = b''.join(bytes([WALL if r in (0, MAP_H - 1) or c in (0, MAP_W - 1) else FLOOR
                            for c in range(MAP_W)]) for r in range(MAP_H))
    return (s(0) + s(3) + s(0) + s(0) + s(1)                # default tile; tileFrames {0, 0, 1}
            + b(MAP_H) + b(MAP_W) + tiles
            + b(1) + b(2) + bytes([FLOOR, FLOOR])         # one two-layer tile
            + b(1) + b(4) + bytes([FLOOR] * 4)            # one animated tile
            + b(1) + b(FLOOR))                            # passable codes


# Door rows: target stage, x, y, w, h, exit x, exit y, direction, action, owner stage, variant.
def door(owner, target, x, y, ex, ey, action=0):
    return [target, x, y, 16, 16, ex, ey, 0, action, owner, 0]


DOORS = [
    door(1, 3, 40, 400, 100, 400),          # town -> dungeon
    door(1, 2, 760, 500, 240, 100, -1),     # first time: cutscene 2; later to stage 2
    door(2, 1, 240, 40, 700, 500),
    door(3, 1, 40, 400, 100, 400),
    door(3, 4, 760, 400, 100, 400),         # the platform stage
    door(3, 58, 400, 760, 400, 700),
    door(3, 27, 200, 760, 120, 300, -4),    # first time: cutscene 7, boss of chapter 44
    door(3, 57, 600, 760, 128, 280, -5),    # first time: cutscene 8, boss of chapter 50
    door(4, 3, 40, 400, 700, 400),
    door(58, 62, 400, 40, 400, 700),
    door(58, 3, 400, 760, 400, 700),
    door(62, 58, 400, 760, 400, 100),
    door(69, 1, 168, 760, 384, 531),
    door(63, 1, 168, 760, 384, 531),
    door(68, 1, 168, 760, 384, 531),
]
for g in GROUPS:
    for st in g:
        if not any(d[9] == st for d in DOORS):
            DOORS.append(door(st, 3, 100, 100, 100, 400))  # every other stage: back to the dungeon

# Trap rows: trapType, type, kind, x, y, d5, d6.
TRAPS = {
    3: [[2, 5, 5, 600, 200, 0, -1],        # warp crystal
        [2, 6, 6, 300, 200, 41, -1],       # chest with an item
        [2, 6, 6, 330, 200, 500, -1],      # chest with gold
        [0, 7, 4, 200, 500, 0, -1],        # plate that hurts until disarmed
        [2, 4, 1, 150, 560, 0, -1],        # floor switch that disarms the plates
        [2, 2, 2, 500, 300, 0, -1],        # lever
        [0, 3, 2, 560, 360, 0, -1],        # wall that the lever brings down
        [0, 13, 3, 300, 640, 3, 0]],       # blade moving along path 0
    4: [[1, 1, 1, 300, 400, 2, 1],         # platform on path 1 (first, so it can carry the player)
        [1, 2, 0, 200, 360, 0, -1]],       # lever that starts the platforms
    62: [[2, 5, 5, 400, 300, 0, -1]],      # the goal
}
for st in (6, 10, 16, 20, 25, 31, 35, 40, 45, 50, 55):
    TRAPS[st] = [[2, 5, 5, 600, 200, 0, -1]]
TRAPTRACK = [[240, 640, 400, 640], [300, 400, 500, 400]]

# NPC rows: type, image, x, y, facing, aiMode (-1 wander, 0 stand, >0 patrol route). Monsters use
# image 10, the actor slot that a battle keeps (ResourceLoader.releaseFightImages).
NPCS = {
    1: [[1, 11, 300, 330, 1, 0], [2, 12, 420, 330, 1, 0], [4, 13, 300, 220, 1, 0],
        [6, 14, 420, 220, 1, 0], [13, 15, 540, 220, 1, 0], [7, 16, 540, 330, 1, 0],
        [29, 17, 200, 650, 1, 0], [30, 17, 260, 650, 1, 0], [31, 17, 320, 650, 1, 0],
        [32, 17, 380, 650, 1, 0], [33, 17, 440, 650, 1, 0]],
    3: [[39, 10, 400, 600, 0, -1], [40, 10, 650, 600, 2, 0], [41, 10, 200, 300, 3, 1]],
    69: [[1, 11, 300, 330, 1, 0]],
}
for st in range(5, 63):
    NPCS.setdefault(st, [[39, 10, 500, 500, 0, -1]])
ENEMY_TRACK = [[], [200, 300, 200, 200, 120, 200, 120, 300]]


def blocks(table, count, width):
    """Per-stage int-length blocks; returns the file and each stage's offset."""
    data, offsets = b'', []
    empty = None
    for st in range(1, count + 1):
        r = table.get(st)
        if not r and empty is not None:
            offsets.append(empty)
            continue
        offsets.append(len(data))
        if not r:
            empty = len(data)
        cells = [v for row in (r or []) for v in row]
        assert all(len(row) == width for row in (r or []))
        data += i(len(cells)) + b''.join(s(v) for v in cells)
    return data, offsets


def map_files():
    npc, npc_off = blocks(NPCS, 69, 6)
    trap, trap_off = blocks(TRAPS, 69, 7)
    door_data, door_off = b'', []
    for g in GROUPS:
        cells = [v for d in DOORS if d[9] in g for v in d]
        door_off.append(len(door_data))
        door_data += i(len(cells)) + b''.join(s(v) for v in cells)
    write('data/npc', npc)
    write('data/trap', trap)
    write('data/door', door_data)
    for m in range(1, len(GROUPS) + 1):
        write('map/%d' % m, map_block())
    write('data/skip', b''.join(b(len(o)) + b''.join(s(v) for v in o) for o in (door_off, npc_off, trap_off))
          + rows(b, b, s, [[0] * len(g) for g in GROUPS])
          + rows(b, b, b, GROUPS))
    write('data/traptrack', rows(b, s, s, TRAPTRACK))
    write('data/enemyTrack', rows(b, s, s, ENEMY_TRACK))


# ---------------------------------------------------------------- animation
KINDS = 40
ANIM_ROWS, ANIM_FRAMES = 12, 8


def animation_files():
    box = [0, 0, ACTOR_W, ACTOR_H]
    write('data/role', rows(b, s, s, [box] * KINDS)
          + b(KINDS) + b''.join(b(ANIM_ROWS) + b''.join(b(ANIM_FRAMES) + b'\1' * ANIM_FRAMES
                                                        for _ in range(ANIM_ROWS)) for _ in range(KINDS)))
    write('data/frame', b(KINDS) + b''.join(rows(b, b, s, [[k, 1, -ACTOR_W // 2, -ACTOR_H]]) for k in range(KINDS)))
    effects = 25
    write('data/effect', rows(b, s, s, [[0, 0, 20, 20]] * effects)
          + b(effects) + b''.join(s(1) + b(4) + b''.join(s(v) for v in [0, 1, -10, -20]) for _ in range(effects))
          + b(effects) + b''.join(rows(b, b, s, [[1] * 4] * 4) for _ in range(effects))
          # Effect.transitions, a row for each behavior that the code indexes (0-22): columns 1-3 are
          # the states Effect.update steps it through; behavior 13 and 17-19 are spawned in state 0
          + rows(b, b, b, [[0, 0, 1, 2] if k in (13, 17, 18, 19) else [0, 1, 2, 3] for k in range(23)]))


# ---------------------------------------------------------------- items and shops
def item_rows():
    items = []
    for n in range(109):
        desc = 109 + n
        if n < 6:        # potions: 1 hp, 2 mp, 3 rage; 5 brings a hero back
            kind = [1, 1, 2, 3, 2, 14][n]
            items.append([n, kind, [1, 1, 2, 3, 2, 4][n], 20 + 30 * n, 50 * (n + 1), 20 * (n + 1), 0, desc])
        elif n <= 10 or 78 <= n <= 92 or 11 <= n <= 25:
            if n <= 10:  # accessories
                items.append([n, 4, n + 1, 100 * n, 1 + (n - 6) * 2, 5, 5, 10, 10, 0, desc])
            else:        # head, body and feet armour
                t = (n - 11) if n <= 25 else (n - 78)
                items.append([n, 5 + t // 5, n + 1, 80 + 40 * (t % 5), 1 + 2 * (t % 5), 3 + t % 5 * 2, 0, 0, 0, desc])
        elif 26 <= n <= 40 or n >= 93:  # weapons of heroes 0, 1 and 2
            t = (n - 26) if n <= 40 else (n - 93)
            items.append([n, 8 + min(t // 5, 2), n + 1, 150 + 50 * (t % 5), 1 + 2 * (t % 5),
                          10 + 3 * t, 15 + 3 * t, -1, -1, -1, 1, 3, 5, desc])
        elif 41 <= n <= 70:  # smithy materials
            items.append([n, 11, n - 35, 10 + n % 7, 0, 0, 0, desc])
        elif n == 75:    # return scroll
            items.append([n, 13, 5, 60, 0, 0, 0, desc])
        else:            # quest items 71..77
            items.append([n, 12, n - 35, 0, 0, 0, 0, desc])
    return items


def by_kind(kind, first, last):
    return [n for n, r in enumerate(item_rows()) if r[1] == kind][first:last]


def shop_lists():
    shop = [[] for _ in range(28)]
    shop[0] = [0, 1, 2, 3, 4, 75]
    shop[1] = [6, 7, 8, 9, 10]
    shop[8] = list(range(41, 51))
    shop[9] = [0, 1, 2, 3, 4, 5]
    columns = [(13, 19, 25, 5), (14, 20, 26, 6), (15, 21, 27, 7), (10, 16, 22, 2), (11, 17, 23, 3), (12, 18, 24, 4)]
    kinds = [8, 9, 10, 5, 6, 7]
    for col, ids in enumerate(columns):
        for tier, row in enumerate(ids):
            shop[row] = by_kind(kinds[col], 0, 10)[tier * 2:tier * 2 + 4]
    return shop


def shop_file():
    trap_boxes = [[0, 0, w, h] for w, h in TRAP_SIZES]
    trap_parts = [[[t, 1, -(w // 2), -h]] * 16 for t, (w, h) in enumerate(TRAP_SIZES)]
    trap_anim = []
    for t in range(len(TRAP_SIZES)):
        trap_anim.append([[1, 2, 2, 3] if t == 0 else [6, 1, 7, 1] for _ in range(8)])
    write('data/shop', rows(b, b, b, shop_lists())
          + rows(s, b, s, item_rows())
          + rows(b, s, s, trap_boxes)
          + b(len(trap_parts)) + b''.join(rows(b, b, b, p) for p in trap_parts)
          + b(len(trap_anim)) + b''.join(rows(b, b, b, a) for a in trap_anim))


# ---------------------------------------------------------------- battle
ENEMY_TYPES = 35


# Types whose id BattleUnit2.playEffect shoots get a kind that chooseTarget sends to that state;
# the others get kinds that walk up and strike.
SHOOTING_TYPES = (8, 9, 10, 11, 12, 13, 30, 31, 32, 33, 34)


def battle_file():
    stats = []
    for t in range(ENEMY_TYPES):
        boss = t >= 32
        kind = [20, 21, 22, 23, 24, 27, 30][t % 7] if t in SHOOTING_TYPES else [25, 26, 28, 29, 31, 18, 19][t % 7]
        stats.append([120 if boss else 30 + 4 * t, 12 if boss else 6 + t // 3, 3 if boss else 1 + t // 6,
                      5, 0, 5, ACTOR_W, ACTOR_H, kind, 0, 0 if boss else 15 + t, 41 + t % 30])
    rosters = [[(m * 3 + k) % 32 for k in range(3)] for m in range(13)]
    # quest items drop on the maps where their tasks count them: 72 on map 4, 73 on 6, 74 on 9
    drops = [[-2, -1, 0] + {3: [72], 5: [73], 8: [74]}.get(m, []) for m in range(13)]
    write('data/otherArray', rows(b, b, b, rosters) + rows(b, s, s, stats) + rows(b, b, b, drops))


def colour_file(name, count):
    write('data/' + name, rows(b, s, i, [[]] * count) + rows(b, s, i, [[]] * count))


# ---------------------------------------------------------------- texts
HEROES = ['兰斯', '蒙克', '弗雷姆']


def text_files():
    dialogs = []
    for n in range(273):
        dialogs.append('0a对话%d\n' % n)
    write('data/0', s(len(dialogs)) + b''.join(utf(t) for t in dialogs))
    kinds = {1: '生命药水', 2: '魔法药水', 3: '怒气药水', 14: '复活药水', 4: '饰品', 5: '头盔', 6: '铠甲',
             7: '靴子', 8: '剑', 9: '弓', 10: '法杖', 11: '材料', 12: '任务物品', 13: '回城卷轴'}
    items = item_rows()
    names = ['%s%d' % (kinds[r[1]], n) for n, r in enumerate(items)]
    descs = ['%s的说明' % name for name in names]
    write('data/1', s(len(names) + len(descs)) + b''.join(utf(t) for t in names + descs))
    groups = [
        ['任务%d' % n for n in range(17)],
        ['任务%d的内容' % n for n in range(17)],
        ['任务%d的目标' % n for n in range(17)],
        HEROES + ['村民', '铁匠', '商人', '长老', '士兵'],
        ['无', '小镇', '村庄', '神殿', '城门', '山谷', '森林', '湖边', '旧城', '新村'],
        ['技能%d' % n for n in range(24)],
        ['技能%d的说明' % n for n in range(24)],
        ['配方%d' % n for n in range(9)] + ['配方%d的说明' % n for n in range(9)],
        ['提示一', '提示二', '提示三'],
        ['序章%d' % n for n in range(6)],
        ['终章', '完'],
    ]
    write('data/2', s(len(groups)) + b''.join(s(len(g)) + b''.join(utf(t) for t in g) for g in groups))
    write('data/dialog', rows(b, s, s, [[228 if npc == 2 else 100 + npc] * 15 for npc in range(1, 29)]))


# ---------------------------------------------------------------- music
def midi(note):
    track = (b'\x00\xc0\x00' + b'\x00\x90' + bytes([note, 80]) + b'\x83\x00\x80' + bytes([note, 0])
             + b'\x00\xff\x2f\x00')
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    for name, (w, h) in IMAGES.items():
        image(name, w, h)
    image('boss', 100, 100, plain=True)
    image('boss1', 100, 100, plain=True)
    map_files()
    animation_files()
    shop_file()
    battle_file()
    colour_file('mapColor', 7)
    colour_file('pkMapColor', 7)
    colour_file('enemyColor', ENEMY_TYPES)
    colour_file('npcColor', KINDS - 6)
    text_files()
    for name, note in (('city', 60), ('fight', 64), ('outside', 67)):
        write(name + '.mid', midi(note))


if __name__ == '__main__':
    main()
