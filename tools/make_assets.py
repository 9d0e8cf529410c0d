#!/usr/bin/env python3
"""Writes the game's data files into src/main/assets, each in the layout its reader in Game,
LevelLoader or LocalizedStrings reads, in its plainest working form (README, "Data files").

Run from the project folder: python3 tools/make_assets.py (needs oggenc, Debian's vorbis-tools).
Texts hold their own labels; textures are small solid-colour PNG images, one colour for each
kind; sounds are one short silent Ogg Vorbis clip. All numbers are little-endian, as the readers
read them, except where a comment says otherwise.
"""
import os
import re
import struct
import subprocess
import tempfile
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
SOURCES = os.path.join(ROOT, 'src', 'main', 'java', 'com', 'rendavan', 'dungeons')

# Colours that tell the kinds of texture apart.
INTERFACE = (70, 110, 190)
WALLS = (140, 100, 60)
MONSTERS = (200, 40, 40)
ITEMS = (230, 190, 40)
EFFECTS = (60, 210, 220)


def i32(value):
    return struct.pack('<i', value)


def u32(value):
    return struct.pack('<I', value)


def u16(value):
    return struct.pack('<H', value)


def f32(value):
    return struct.pack('<f', value)


def tiny(text):
    """readTinyString: a length byte, then 7-bit characters."""
    data = text.encode('ascii')
    return bytes([len(data)]) + data


def png(colour):
    """A 4 by 4 image of one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(colour) * 4 for _ in range(4))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 4, 4, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def variants(image):
    """The variant list of loadSpriteFrame and loadAssetFrame: one variant, key 0, its length."""
    return bytes([1, 0]) + u32(len(image)) + image


def index_table(blobs):
    """8 unchecked header bytes, a count, then (i32 index, u32 offset, u32 end) records; each
    offset is a byte position from the start of the file. Entries with equal data share it."""
    body = b''
    offsets = {}
    start = 12 + 12 * len(blobs)
    records = b''
    for i, blob in enumerate(blobs):
        if blob not in offsets:
            offsets[blob] = start + len(body)
            body += blob
        records += i32(i) + u32(offsets[blob]) + u32(offsets[blob] + len(blob))
    return bytes(8) + i32(len(blobs)) + records + body


def pick(count, colours, default):
    """Entry i gets the colour its kind has in colours (ids by kind), else default."""
    images = {}
    blobs = []
    for i in range(count):
        colour = next((c for c, ids in colours if i in ids), default)
        blobs.append(images.setdefault(colour, png(colour)))
    return blobs


def silent_ogg():
    """A tenth of a second of silence, mono, 8 kHz, through oggenc."""
    with tempfile.TemporaryDirectory() as folder:
        wav = os.path.join(folder, 'silence.wav')
        samples = bytes(1600)
        with open(wav, 'wb') as out:
            out.write(b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
                      + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
                      + b'data' + struct.pack('<I', len(samples)) + samples)
        ogg = os.path.join(folder, 'silence.ogg')
        subprocess.run(['oggenc', '-Q', '--serial', '1', '-o', ogg, wav], check=True)
        with open(ogg, 'rb') as f:
            return f.read()


def text_table():
    """LocalizedStrings.loadStrings: 8 header bytes, a count, tiny strings. Entry k holds the name
    of the StringTable2 field that copyStrings fills from it."""
    with open(os.path.join(SOURCES, 'StringTable2.java')) as f:
        names = dict((int(k), name) for name, k in re.findall(r'(\w+) = strings\[(\d+)\];', f.read()))
    return bytes(8) + i32(len(names)) + b''.join(tiny(names[k]) for k in range(len(names)))


def sound_bank(clip, count=112):
    """loadAtlas2: (i32 index, u32 start, u32 end) records over the bank's own bytes; every
    sample is the one clip."""
    start = 12 + 12 * count
    return (bytes(8) + i32(count) + b''.join(i32(i) + u32(start) + u32(start + len(clip)) for i in range(count))
            + clip)


def shape_box():
    """readAnimation: raw deflate of 8 skipped bytes, kind 4 (a box), then its six floats."""
    data = bytes(8) + bytes([4]) + b''.join(f32(v) for v in (0.0, 0.0, 0.0, 2.0, 2.0, 2.0))
    packer = zlib.compressobj(wbits=-15)
    return packer.compress(data) + packer.flush()


def mtr_pack():
    """LevelLoader.loadLevel: header, one null shader, one null node, then the 32 monster
    sections (skipped int, model, texture, overlay -1, shape -1, three shader/node pairs)."""
    sections = b''.join(i32(0) + i32(0) + i32(MONSTER_TEXTURE) + i32(-1) + i32(-1) + i32(0) * 6
                        for _ in range(32))
    return bytes(8) + i32(1) + b'\0' + i32(1) + b'\0\0' + i32(32) + sections


def name_pack(count):
    """loadTextPack: 20 header bytes, the lines (line i holds its own label), no titles, no
    descriptions."""
    return bytes(20) + i32(count) + b''.join(tiny('line%d' % i) for i in range(count)) + i32(0) + i32(0)


def attrib_pack(records, count=174):
    """loadAtlas index (i32 index, u32 offset) and the records loadRoom reads at the offsets."""
    start = 12 + 8 * count
    body = b''
    offsets = {}
    index = b''
    for i in range(count):
        record = records.get(i, records['default'])
        if record not in offsets:
            offsets[record] = start + len(body)
            body += record
        index += i32(i) + u32(offsets[record])
    return bytes(8) + i32(count) + index + body


def card(kind, variant, name, payload=b'', frames=(0,), shape=1):
    """A card record: i16 type, i16 variant, the item header (name id, base value, argument,
    hit shape: 0 none, 1 a sphere, 2 its box), the payload of its type, then the frame table into
    Img.pkc."""
    return (struct.pack('<hh', kind, variant) + i32(name) + i32(0) + i32(0) + i32(shape) + payload
            + bytes([len(frames)]) + b''.join(i32(f) for f in frames))


def chunk(level, layer, x, y, ids=(0,) * 8, flags=0x00100000, bodies=(), children=(), task=b''):
    """readEntity4: skipped int, type flags, chunk id, 4 skipped, layer, origin, 8 skipped, the
    eight neighbour ids, body and child counts, a skipped int, the objects, no waves, no zones,
    then the task the flags select."""
    return (u32(0) + u32(flags) + i32(level) + bytes(4) + i32(layer) + f32(x) + f32(y) + bytes(8)
            + b''.join(i32(v) for v in ids) + i32(len(bodies)) + i32(len(children)) + i32(0)
            + b''.join(bodies) + b''.join(children) + b'\0\0' + task)


def scene(x, y, z, texture=0, model=0):
    """readSceneObject with flags 0: mesh, one material part (row, mesh part, column, texture),
    the position and the identity rotation."""
    return u16(model) + u16(0) + u16(0) + b'\0' + u16(texture) + b''.join(f32(v) for v in (x, y, z, 0.0, 0.0, 0.0, 1.0))


def item_stack(card_id, type_id, x, y, z):
    """readItemStack: the scene record, the card's script id, its Attrib.pk record, state bits."""
    return scene(x, y, z, CARD_TEXTURE) + i32(card_id) + u16(type_id) + u16(0)


def nested(stack):
    """A card inside a chest or holder: a skipped short and its flags first."""
    return u16(0) + u16(0) + stack


def obj(kind, body):
    """readObject: the type and the flags, then the type's section."""
    return u16(kind) + u16(0) + body


def dungeon_map(chunks, triggers=()):
    """loadMap and loadResources: magic, two ignored shorts, the header entries (code, name),
    the trigger table, then the chunks."""
    header = [(1, TEXTURES), (2, MESHES), (3, SHAPES), (9, BANK)]
    return (b'DMAP' + u16(0) + u16(0) + bytes([len(header)])
            + b''.join(bytes([code]) + name.encode('ascii') + b'\0' for code, name in header)
            + i32(len(triggers)) + b''.join(triggers) + i32(len(chunks)) + b''.join(chunks))


def trigger(plates, door_ops):
    """readTriggerTable: a skipped int, the plate ids to press in order, flag byte 1 (a done
    list follows), then the done list's door ops (type 2, door type id, packed op)."""
    return (i32(0) + struct.pack('<h', len(plates)) + b''.join(i32(p) for p in plates) + b'\1'
            + bytes([len(door_ops)]) + b''.join(struct.pack('<h', 2) + i32(door) + struct.pack('<h', op)
                                                for door, op in door_ops))


# Names the tree does not give (README).
LOADING = 'Ui.pkc'
TEXT = 'Text.pk'
TEXTURES = 'Tex.pk'
MESHES = 'Mesh.pk'
SHAPES = 'Shape.pk'
BANK = 'Snd.pk'

# Code-1 textures: the item table's rows (Game.buildTileTable) are items, the monster sections
# use MONSTER_TEXTURE, the effect templates 185, 187 and 226 are effects; the rest are walls and
# floors.
MONSTER_TEXTURE = 1
CARD_TEXTURE = 10
with open(os.path.join(SOURCES, 'Game.java')) as source:
    game = source.read()
    body = game[game.index('AnimationSet buildTileTable('):]
    ITEM_TEXTURES = set(int(v) for v in re.findall(r'\.row = (\d+);', body[:body.index('\n    }\n')]))


# The chunk sides as Game.DIRECTIONS numbers them: 0 is +y (north), 1 -y, 2 +x, 3 -x.
NORTH, SOUTH, EAST, WEST = 0, 1, 2, 3
# A chunk's walls are bits 24 to 27 of its type flags, one for each side.
WALL = [1 << (24 + side) for side in range(4)]
ROOM = 0x00100000
STAIRS = 0x10
INDEXED_NODE = 0x30


def sides(**ids):
    """The eight neighbour ids: the four sides given by name, no diagonals."""
    found = [0] * 8
    for name, value in ids.items():
        found[globals()[name.upper()]] = value
    return tuple(found)


def wall_lever(x, y, z, type_id, actions):
    """readTileSection (child 5): type id, state 0, variant 0, the hit sphere (radius 0.3 at the
    lever), any hand, mode 0, then the actions (kind, chunk or object id, packed value)."""
    return obj(5, scene(x, y, z) + i32(type_id) + u16(0) + u16(0) + b''.join(f32(v) for v in (0.0, 0.0, 0.0, 0.3))
               + i32(0) + b'\0' + i32(len(actions)) + b''.join(u16(k) + i32(r) + i32(v) for k, r, v in actions))


def door(x, y, type_id, side):
    """readDevice (child 10): flags 0, step 0 (closed), the type id levers and plates name, counter
    0, the side it closes as a mask, no extra shorts."""
    return obj(10, scene(x, y, 0.0) + i32(0) + bytes([0, type_id, 0, 1 << side]) + b'\0')


def plate(plate_id, trigger_record):
    """readFeatureSection (child 6): the id the trigger table waits for, state 0, sub-state 1 (it
    fires once), kind 3 (silent), one action: kind 8, the trigger table's record (1-based)."""
    return obj(6, scene(1.0, 1.0, 0.0) + i32(plate_id) + u16(0) + u16(1) + b'\x30' + i32(1) + u16(8) + i32(trigger_record))


def sector_0_cards():
    """Attrib.pk records of sector 0's cards: 20 on the floor (an elixir: type 21 variant 1, used
    on a member), 21 in the holder (a torch: type 18, four frames, goes into a member's hand), 22
    in the chest. Each is named by the en.pk line of its own number."""
    return {20: card(21, 1, 20, i32(0)), 21: card(18, 1, 21, i32(0) + i32(0), frames=(0, 0, 0, 0)), 22: card(12, 0, 22)}


# Scr.pk events of sector 0: 1, run on entering chunk 5, shows en.pk line 5 for five seconds
# (piece 36); 2, run on entering chunk 6, starts the tutorial (piece 38, ruleset 1).
SECTOR_0_EVENTS = {1: [i32(36) + i32(5) + i32(5000)], 2: [i32(38) + i32(1)]}


def sector_0_triggers():
    """The trigger table: record 1 waits for plate 31 (chunk 3) and then opens door 2 (op 2)."""
    return [trigger([31], [(2, 2)])]


def first_level():
    """Sector 0, where the menu scene is too: the start chunk 1 with a lever, a card holder and a
    card on a ledge, through the gate the lever opens chunk 2 with a chest and a lever that opens
    door 1 to chunk 3, whose plate opens door 2 to chunk 5 (script 1), with chunk 6 (script 2)
    east of it; east of the start, chunk 4 holds the stairs to chunk 10 of the second sector
    (layer 1, combat_chunks)."""
    lever = obj(5, scene(1.0, 1.9, 1.0) + i32(77) + u16(0) + u16(0) + b''.join(f32(v) for v in (0.0, 0.0, 0.0, 0.3))
                + i32(0) + b'\0' + i32(1) + u16(3) + i32(7) + i32(1))
    holder = obj(7, u16(3) + scene(0.2, 1.0, 1.0) + i32(0) + u16(0x8000) + b''.join(f32(v) for v in (0.0, 0.0, 0.0, 0.3))
                 + i32(-1) + nested(item_stack(1, 21, 0.2, 1.0, 1.0)))
    gate = obj(3, u16(3) + scene(1.0, 0.0, 0.0) + i32(7) + i32(0) + b'\0')
    chest = obj(1, scene(1.0, 1.7, 0.0) + i32(0x0100) + b'\0' + b'\1' + nested(item_stack(2, 22, 1.0, 1.7, 0.3)))
    stairs = struct.pack('<hh', 1, 1) + bytes(4) + i32(1) + i32(10)
    return [
        chunk(1, 0, 0.0, 0.0, sides(north=2, east=4), ROOM | WALL[SOUTH] | WALL[WEST],
              children=(lever, holder, obj(8, item_stack(3, 20, 1.0, 1.75, 0.3)))),
        chunk(2, 0, 0.0, 2.0, sides(south=1, north=3), ROOM | WALL[EAST] | WALL[WEST], (chest,),
              (gate, door(1.0, 2.0, 1, NORTH), wall_lever(1.6, 1.9, 1.0, 78, [(2, 1, 2)]))),
        chunk(3, 0, 0.0, 4.0, sides(south=2, north=5), ROOM | WALL[EAST] | WALL[WEST],
              children=(plate(31, 1), door(1.0, 2.0, 2, NORTH))),
        chunk(5, 0, 0.0, 6.0, sides(south=3, east=6), ROOM | WALL[NORTH] | WALL[WEST] | INDEXED_NODE, task=i32(1)),
        chunk(6, 0, 2.0, 6.0, sides(west=5), ROOM | WALL[NORTH] | WALL[SOUTH] | WALL[EAST] | INDEXED_NODE, task=i32(2)),
        chunk(4, 0, 2.0, 0.0, sides(west=1), ROOM | WALL[NORTH] | WALL[SOUTH] | WALL[EAST] | STAIRS, task=stairs),
    ] + combat_chunks()


# The Scr.pk event a monster's loot table (pair key 1) names; collectFixture runs it when the
# monster falls.
LOOT_EVENT = 41
# The hero's starting weapon (item 10 of the item table, Attrib.pk record 73): a type-29 card whose
# value list gives attack (stat type 9).
WEAPON_RECORD = 73
# The robe of hero class 3 (item 9, Attrib.pk record 72): a type-5 card, so its wearer's hero
# button opens the spell buttons.
ROBE_RECORD = 72
# The Scr.pk event a summoner of order 3 runs (Game.mapOrderToCode): hero class 3 joins the party.
JOIN_EVENT = 20


def combat_chunks():
    """Sector 1: chunk 10, where the stairs arrive, and north of it chunk 11 with a Brawler
    (unit class 3) that carries loot; north of that, chunk 12 with a stronger unit (class 21); east
    of chunk 10, chunk 13 with a summoner of order 3 (flags: a shape, then the order byte) near its
    west side, where the party's click reaches it."""
    loot = bytes([1]) + bytes([1]) + i32(LOOT_EVENT)
    summoner = (u16(2) + u16(4 | 2) + u16(0) + u16(0) + u16(0) + u16(0) + b'\0' + u16(MONSTER_TEXTURE) + u16(0)
                + b''.join(f32(v) for v in (0.2, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0)) + i32(0) + bytes([3]))
    brawler = u16(1) + u16(0x100) + u16(3) + scene(1.0, 1.0, 0.0, MONSTER_TEXTURE) + i32(0) + loot
    strong = u16(1) + u16(0) + u16(21) + scene(1.0, 1.0, 0.0, MONSTER_TEXTURE) + i32(0)
    return [
        chunk(10, 1, 0.0, 0.0, sides(north=11, east=13), ROOM | WALL[SOUTH] | WALL[WEST]),
        chunk(11, 1, 0.0, 2.0, sides(south=10, north=12), ROOM | WALL[EAST] | WALL[WEST], children=(brawler,)),
        chunk(12, 1, 0.0, 4.0, sides(south=11), ROOM | WALL[NORTH] | WALL[EAST] | WALL[WEST], children=(strong,)),
        chunk(13, 1, 2.0, 0.0, sides(west=10), ROOM | WALL[NORTH] | WALL[SOUTH] | WALL[EAST], children=(summoner,)),
    ]


def combat_records():
    """Attrib.pk records of the fights: the starting weapon gives attack 45; the robe (count,
    limit, no value list)."""
    return {WEAPON_RECORD: card(29, 0, WEAPON_RECORD, bytes([1]) + i32((9 << 24) | 45)),
            ROBE_RECORD: card(5, 0, ROBE_RECORD, i32(0) + i32(0) + b'\0')}


def combat_scripts():
    """Scr.pk events of the fights: the loot event gives the party item 21 (a pickup, piece 13:
    item, count); the join event adds the summoner's hero to the party (piece 25)."""
    return {LOOT_EVENT: [i32(13) + i32(21) + i32(1)], JOIN_EVENT: [i32(25)]}


def script_pack(events):
    """loadMapAsset: 8 header bytes, the event count, then per event a skipped int, the enabled
    flag (0: the event runs each time), no conditions and its pieces (type, payload)."""
    count = max(events) if events else 0
    body = b''
    for number in range(1, count + 1):
        pieces = events.get(number, [])
        body += i32(0) + i32(0) + i32(0) + i32(len(pieces)) + b''.join(pieces)
    return bytes(8) + i32(count) + body


def main():
    clip = silent_ogg()
    files = {
        # The loading screen's two bar sprites (entries 0 and 1, read as variant lists) and the
        # interface panels loadTowerFrame reads whole.
        LOADING: index_table([variants(png(INTERFACE))] * 2 + [png(INTERFACE)] * 35),
        # Splash, minimap tiles and portraits are read as variant lists; GameWorld's effect
        # textures (loadTexture) and the splash whole.
        'ImgSpl.pkc': index_table([png(INTERFACE) if i == 0 else png(EFFECTS) if i in (11, 43, 126, 162, 276, 277)
                                   else variants(png(EFFECTS if i == 13 else INTERFACE)) for i in range(278)]),
        'Img.pkc': index_table([png(ITEMS)]),
        # The spell button icons (Game.createButtonTarget): one per spell type, read as variant
        # lists.
        'Icons.pkc': index_table([variants(png(INTERFACE))] * 8),
        TEXTURES: index_table(pick(351, [(MONSTERS, {MONSTER_TEXTURE}), (EFFECTS, {185, 187, 226}),
                                         (ITEMS, ITEM_TEXTURES)], WALLS)),
        MESHES: index_table([bytes(4)] * 524),
        SHAPES: index_table([shape_box()] * 229),
        BANK: sound_bank(clip),
        'dac_intro.ogg': clip,
        TEXT: text_table(),
        'Mtr.pk': mtr_pack(),
        'en.pk': name_pack(174),
        'Attrib.pk': attrib_pack({'default': card(12, 0, 0), **sector_0_cards(), **combat_records()}),
        'Scr.pk': script_pack({**SECTOR_0_EVENTS, **combat_scripts()}),
        'DungeonMap.map': dungeon_map(first_level(), sector_0_triggers()),
    }
    for name, data in files.items():
        with open(os.path.join(ASSETS, name), 'wb') as out:
            out.write(data)


if __name__ == '__main__':
    main()
