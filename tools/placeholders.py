#!/usr/bin/env python3
"""Writes the placeholder PNGs of src/main/res (drawable/ and mipmap-mdpi/): one solid shape in one
colour on a transparent background per image, for each name in the checked-in R.java. Weather
icons are circles coloured by kind (KINDS), the other icons a shape and colour of their own (ICONS),
each flag a solid colour of its own (spread by its place in R.java).

Usage: python3 tools/placeholders.py   (standard library only; from anywhere)
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "res")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "veldazo", "viewbuilder", "R.java")

SHAPES = {  # on unit coordinates, 0..1 across and down
    "circle": lambda x, y: (x - .5) ** 2 + (y - .5) ** 2 <= .16,
    "square": lambda x, y: max(abs(x - .5), abs(y - .5)) <= .4,
    "diamond": lambda x, y: abs(x - .5) + abs(y - .5) <= .45,
    "triangle": lambda x, y: .1 <= y <= .9 and abs(x - .5) <= (y - .1) / 2,
    "left": lambda x, y: .1 <= x <= .9 and abs(y - .5) <= (x - .1) / 2,
    "full": lambda x, y: True,
}
KINDS = [  # weather: a circle, coloured by kind
    (r"day|weather_sunset", "FDD835"), (r"night|weather_sagittarius", "5C6BC0"), (r"cloudy.*", "78909C"),
    (r"rainy_\d", "1E88E5"), (r"mist|fog|haze|dust", "A1887F"), (r"snowy_\d", "FFFFFF"),
    (r"thunder", "8E24AA"), (r"na", "EC407A"),
]
ICONS = {
    "droplet_heavy": "diamond 0D47A1", "droplet_moderate": "diamond 4FC3F7", "humiditygrey": "diamond 9E9E9E",
    "outline_humidity_mid_24": "diamond 26C6DA", "ack": "circle 43A047", "bookmark": "square EF6C00",
    "clock": "circle 00ACC1", "clock1": "circle 00897B", "history": "circle 8D6E63", "info": "circle 1976D2",
    "gear_12": "square 607D8B", "notifications": "triangle FFB300", "ic_bell_check_outline": "circle 2E7D32",
    "baseline_chevron_left_24": "left 1565C0", "show_svgrepo_com": "circle 66BB6A",
    "hide_svgrepo_com": "square E53935", "show_svgrepo_com__1_": "circle 29B6F6",
    "hide_svgrepo_com__1_": "square FF7043", "ic_broken_image": "square BDBDBD",
    "ic_connection_error": "triangle D32F2F", "loading_img": "circle 757575", "p1": "square 7E57C2",
    "p2": "square 26A69A", "ic_launcher_background": "full 3DDC84", "ic_launcher": "square 3DDC84",
    "ic_launcher_foreground": "triangle 073042", "ic_launcher_round": "circle 3DDC84",
    "flag_transparent": "full 00000000",
}


def design(name, i):
    if name in ICONS:
        return ICONS[name].split()
    for pattern, colour in KINDS:
        if re.fullmatch(pattern, name):
            return "circle", colour
    colour = bytes(96 + 26 * (i * 97 % 343 // k % 7) for k in (49, 7, 1)).hex()  # own colour (i < 343)
    return ("full" if name.startswith("flag_") else "square"), colour


def write_png(path, name, i, w=48, h=48):
    shape, colour = design(name, i)
    inside, rgba = SHAPES[shape], bytes.fromhex((colour + "FF")[:8])
    raw = b"".join(b"\0" + b"".join(rgba if inside((x + .5) / w, (y + .5) / h) else bytes(4)
                                     for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def main():
    text = open(R_JAVA, encoding="utf-8").read()
    for cls, folder in ("drawable", "drawable"), ("mipmap", "mipmap-mdpi"):
        names = re.findall(r"int (\w+) *=", re.search(r"class %s \{(.*?)\n    \}" % cls, text, re.S).group(1))
        out = os.path.join(RES, folder)
        os.makedirs(out, exist_ok=True)
        for f in {f for f in os.listdir(out) if f.endswith(".png")} - {n + ".png" for n in names}:
            os.remove(os.path.join(out, f))
        for i, name in enumerate(names):
            write_png(os.path.join(out, name + ".png"), name, i, h=32 if name.startswith("flag_") else 48)
        print("placeholders: %d %s" % (len(names), folder))


if __name__ == "__main__":
    main()
