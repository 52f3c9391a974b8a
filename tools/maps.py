#!/usr/bin/env python3
"""Writes the two small maps the stand-in serves (stubs/server/maps): <name>.bord in the layout TileBoard.readBoard
reads, with blank tiles (images of one colour, inside the file), walls, an exit to the other map and a figure or two,
<name>_m.cpng, its mini-map (blank, 2 pixels a tile), and maps.txt, the stand-in's list of the maps (id, name,
version, where a new role starts, mini-map) and their exits.
Run: python3 tools/maps.py"""
import os
import struct

from packs import utf, cpng, anmt

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "stubs", "server", "maps")
TILE = 16
# the images of a map: ground, wall, exit, tree, house
IMAGES = [(16, 16, (60, 140, 60, 255)), (16, 16, (90, 90, 110, 255)), (16, 16, (150, 100, 40, 255)),
          (16, 32, (20, 80, 30, 255)), (48, 32, (160, 70, 50, 255))]
FIGURES = {"tree": (3, 16, 32), "house": (4, 48, 32)}  # image, width, height (the sprite table's rows)


def board(name, cols, rows, walls, exits, figures, people=()):
    """walls: (col, row) blocked; exits: (col, row, map, col there, row there); figures: (kind, col, row)"""
    blocked = set(walls)
    for kind, c, r in figures:  # a figure stands on the tiles under its base
        w = FIGURES[kind][1] // TILE
        blocked.update((c - w // 2 + i, r) for i in range(w))
    body = utf(name) + struct.pack(">bbbhhh", 0, TILE, TILE, cols, rows, len(IMAGES))
    for i, (w, h, rgba) in enumerate(IMAGES):
        data = cpng("%s_%d.cpng" % (name, i), w, h, rgba)
        body += struct.pack(">i", len(data)) + data + struct.pack(">bb", 1, 0)
    body += struct.pack(">h", 2)  # layers: collision, tiles
    body += b"COLS" + bytes(15 if (c, r) in blocked else 0 for r in range(rows) for c in range(cols))
    exit_cells = {(e[0], e[1]) for e in exits}
    body += b"SFBT" + struct.pack(">h", 3) + bytes([0, 0, 0, 1, 0, 0, 2, 0, 0])  # 1 ground, 2 wall, 3 exit
    body += b"".join(struct.pack(">h", 3 if (c, r) in exit_cells else 2 if (c, r) in set(walls) else 1)
                     for r in range(rows) for c in range(cols))
    body += struct.pack(">h", len(FIGURES))  # sprite table: image, x, y, w, h, transform
    for image, w, h in FIGURES.values():
        body += struct.pack(">Bhhhhb", image, 0, 0, w, h, 0)
    body += bytes([len(FIGURES)])  # figure definitions: name, type 0, one piece standing on the anchor tile
    for i, (kind, (image, w, h)) in enumerate(FIGURES.items()):
        body += utf(kind) + struct.pack(">bBhhh", 0, 1, i, -w // 2, TILE // 2 - h)
    body += bytes([len(figures)])
    kinds = list(FIGURES)
    for kind, c, r in figures:
        body += struct.pack(">bBhh", 0, kinds.index(kind), c, r)
    # animations (inline: the .anmt without its magic and end mark), characters: animation, name, col, row, passable;
    # people: (name, col, row) the NPCs' bodies, which the server's NPC on that tile takes over (Game.addNpc)
    body += bytes([1]) + anmt("npc_de.anmt", ["npc_body"], 16, 24)[4:-4] if people else bytes([0])
    body += bytes([len(people)]) + b"".join(bytes([0]) + utf(n) + struct.pack(">hh?", c, r, False) for n, c, r in people)
    body += bytes([len(exits)]) + b"".join(utf(m) + bytes([x, y]) for _, _, m, x, y in exits)
    body += bytes([len(exits)]) + b"".join(bytes([i, c, r]) for i, (c, r, _, _, _) in enumerate(exits))
    # framed, format bit 0: the images are inside the file
    head = utf(name + ".bord") + bytes([0, 1, 0])
    return b"BORD" + struct.pack(">i", 4 + 4 + len(head) + len(body) + 4) + head + body + b"BEND"


def line(c0, r0, c1, r1):
    return [(c, r) for c in range(c0, c1 + 1) for r in range(r0, r1 + 1)]


# id, name, version, start col, row; cols, rows, walls, exits, figures
MAPS = [
    (1, "town", 1, 5, 15, 40, 30, line(12, 4, 12, 12) + line(24, 18, 34, 18),
     [(38, 15, "field", 2, 12)], [("tree", 8, 8), ("house", 20, 10), ("tree", 30, 24)],
     [("李大夫", 8, 13), ("药童", 16, 16), ("车夫", 4, 19),
      ("宠物管家", 6, 23)]),  # stubs/server/NpcService.java places its NPCs here
    (2, "field", 1, 3, 12, 36, 24, line(18, 6, 18, 16),
     [(1, 12, "town", 37, 15)], [("tree", 10, 5), ("tree", 26, 18)]),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    index = []
    for mid, name, version, sx, sy, cols, rows, walls, exits, figures, *people in MAPS:
        with open(os.path.join(OUT, name + ".bord"), "wb") as f:
            f.write(board(name, cols, rows, walls, exits, figures, *people))
        with open(os.path.join(OUT, name + "_m.cpng"), "wb") as f:
            f.write(cpng(name + "_m.cpng", cols * 2, rows * 2, (40, 100, 40, 255)))
        index.append("map %d %s %d %d %d %s_m" % (mid, name, version, sx, sy, name))
        index += ["exit %s %d %d %s %d %d" % ((name,) + e) for e in exits]
    with open(os.path.join(OUT, "maps.txt"), "w") as f:
        f.write("\n".join(index) + "\n")


if __name__ == "__main__":
    main()
