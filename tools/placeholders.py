#!/usr/bin/env python3
"""Writes the placeholder PNGs of src/main/res (drawable/ and mipmap-mdpi/).

Python 3 standard library only (zlib + struct). Rerunnable: the output depends only on the
resource names, which are read from the checked-in R.java (classes drawable and mipmap), so
every drawable the code can name gets a file and nothing else does.

Each image is a few flat shapes on a transparent background (no art): weather icons are told
apart by category colour (sun yellow, clouds grey, rain blue, snow white with a blue outline,
thunder purple, night dark blue, ...) and by count/shade; flags get a deterministic two-colour
split derived from a hash of the name; the other icons each get their own shape and colour.

Usage: python3 tools/placeholders.py   (from anywhere)
"""
import hashlib
import colorsys
import math
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "res")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "veldazo", "viewbuilder", "R.java")
SS = 3  # supersampling per axis (anti-aliased edges)


# ---------------------------------------------------------------- PNG output
def write_png(path, w, h, pixels):
    """pixels: list of h rows, each a list of w (r, g, b, a) tuples."""
    raw = bytearray()
    for row in pixels:
        raw.append(0)  # filter: none
        for r, g, b, a in row:
            raw += bytes((r, g, b, a))

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)

    png = b"\x89PNG\r\n\x1a\n"
    png += chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(bytes(raw), 9))
    png += chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(png)


# ---------------------------------------------------------------- shapes
# A shape is a predicate inside(x, y) on unit coordinates (0..1 across the image width,
# 0..h/w down). Layers are (shape, colour) painted in order.
def circle(cx, cy, r):
    return lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r


def ring(cx, cy, r, t):
    return lambda x, y: (r - t) ** 2 <= (x - cx) ** 2 + (y - cy) ** 2 <= r * r


def rect(x0, y0, x1, y1):
    return lambda x, y: x0 <= x <= x1 and y0 <= y <= y1


def rrect(x0, y0, x1, y1, rad):
    def f(x, y):
        if not (x0 <= x <= x1 and y0 <= y <= y1):
            return False
        cx = min(max(x, x0 + rad), x1 - rad)
        cy = min(max(y, y0 + rad), y1 - rad)
        return (x - cx) ** 2 + (y - cy) ** 2 <= rad * rad
    return f


def polygon(pts):
    def f(x, y):
        inside = False
        n = len(pts)
        for i in range(n):
            (xa, ya), (xb, yb) = pts[i], pts[(i + 1) % n]
            if (ya > y) != (yb > y) and x < (xb - xa) * (y - ya) / (yb - ya) + xa:
                inside = not inside
        return inside
    return f


def star(cx, cy, r_out, r_in, points, rot=-math.pi / 2):
    pts = []
    for i in range(points * 2):
        r = r_out if i % 2 == 0 else r_in
        a = rot + i * math.pi / points
        pts.append((cx + r * math.cos(a), cy + r * math.sin(a)))
    return polygon(pts)


def union(*shapes):
    return lambda x, y: any(s(x, y) for s in shapes)


def minus(a, *bs):
    return lambda x, y: a(x, y) and not any(b(x, y) for b in bs)


def cloud(dx=0.0, dy=0.0, s=1.0):
    def p(v, o):
        return o + (v - 0.5) * s + 0.5
    return union(
        circle(p(0.38, dx), p(0.50, dy), 0.16 * s),
        circle(p(0.58, dx), p(0.44, dy), 0.21 * s),
        rrect(p(0.18, dx), p(0.50, dy), p(0.84, dx), p(0.70, dy), 0.10 * s),
    )


def droplet(cx=0.5, cy=0.6, r=0.25):
    return union(circle(cx, cy, r), polygon([(cx - r * 0.97, cy - r * 0.25), (cx, cy - r * 2.0),
                                             (cx + r * 0.97, cy - r * 0.25)]))


def lens(cx=0.5, cy=0.5, w=0.42, h=0.24):
    # almond (eye) shape: intersection of two circles
    d = (w * w - h * h) / (2 * h)
    rad = d + h
    top, bot = circle(cx, cy + d, rad), circle(cx, cy - d, rad)
    return lambda x, y: top(x, y) and bot(x, y)


def bar(x0, y0, x1, y1, t):
    """thick line segment from (x0,y0) to (x1,y1), half-width t"""
    def f(x, y):
        vx, vy = x1 - x0, y1 - y0
        k = max(0.0, min(1.0, ((x - x0) * vx + (y - y0) * vy) / (vx * vx + vy * vy)))
        px, py = x0 + k * vx, y0 + k * vy
        return (x - px) ** 2 + (y - py) ** 2 <= t * t
    return f


def bell(cx=0.5):
    return union(
        circle(cx, 0.42, 0.22),
        polygon([(cx - 0.22, 0.42), (cx + 0.22, 0.42), (cx + 0.32, 0.72), (cx - 0.32, 0.72)]),
        circle(cx, 0.80, 0.07),
        circle(cx, 0.18, 0.05),
    )


def hexc(s):
    s = s.lstrip("#")
    a = int(s[6:8], 16) if len(s) == 8 else 255
    return (int(s[0:2], 16), int(s[2:4], 16), int(s[4:6], 16), a)


def mix(c1, c2, t):
    return tuple(round(a + (b - a) * t) for a, b in zip(c1, c2))


def render(w, h, layers, ss=SS):
    px = []
    for j in range(h):
        row = []
        for i in range(w):
            acc = [0.0, 0.0, 0.0, 0.0]  # premultiplied
            for sj in range(ss):
                for si in range(ss):
                    x = (i + (si + 0.5) / ss) / w
                    y = (j + (sj + 0.5) / ss) / w
                    col = None
                    for shape, c in layers:
                        if shape(x, y):
                            col = c
                    if col is not None:
                        a = col[3] / 255.0
                        acc[0] += col[0] * a
                        acc[1] += col[1] * a
                        acc[2] += col[2] * a
                        acc[3] += a
            n = ss * ss
            a = acc[3] / n
            if a <= 0:
                row.append((0, 0, 0, 0))
            else:
                row.append((round(acc[0] / n / a), round(acc[1] / n / a), round(acc[2] / n / a),
                            round(a * 255)))
        px.append(row)
    return px


# ---------------------------------------------------------------- palette
SUN = hexc("#FDD835")
SUN_EDGE = hexc("#F9A825")
MOON = hexc("#283593")
CLOUDS = [hexc("#CFD8DC"), hexc("#B0BEC5"), hexc("#90A4AE")]
RAIN_LIGHT, RAIN_DARK = hexc("#81D4FA"), hexc("#0D47A1")
SNOW_FILL, SNOW_EDGE = hexc("#FFFFFF"), hexc("#64B5F6")
THUNDER = hexc("#7B1FA2")


def sun_behind(dx=-0.14, dy=-0.14):
    return [(circle(0.5 + dx, 0.5 + dy, 0.2), SUN)]


def moon_behind(dx=-0.14, dy=-0.14):
    return [(minus(circle(0.5 + dx, 0.5 + dy, 0.2), circle(0.58 + dx, 0.44 + dy, 0.16)), MOON)]


def drops(n, colour):
    xs = [0.30 + 0.40 * (k + 0.5) / n for k in range(n)]
    return [(bar(x + 0.04, 0.76, x - 0.03, 0.92, 0.028), colour) for x in xs]


def snowflakes(n, fill):
    xs = [0.28 + 0.44 * (k + 0.5) / n for k in range(n)]
    out = []
    for x in xs:
        out.append((star(x, 0.84, 0.10, 0.045, 6), SNOW_EDGE))
        out.append((star(x, 0.84, 0.07, 0.03, 6), fill))
    return out


def weather_layers(name):
    m = re.fullmatch(r"cloudy_(day|night)_(\d)", name)
    if m:
        k = int(m.group(2)) - 1
        back = sun_behind() if m.group(1) == "day" else moon_behind()
        s = 0.8 + 0.12 * k  # bigger cloud covers more of the sun/moon
        return back + [(cloud(0.06, 0.06, s), CLOUDS[k])]
    m = re.fullmatch(r"rainy_(\d)", name)
    if m:
        k = int(m.group(1))
        blue = mix(RAIN_LIGHT, RAIN_DARK, (k - 1) / 6)
        return [(cloud(0, -0.12), CLOUDS[(k - 1) % 3])] + drops(1 + (k - 1) % 4, blue)
    m = re.fullmatch(r"snowy_(\d)", name)
    if m:
        k = int(m.group(1))
        fill = mix(SNOW_FILL, hexc("#B3E5FC"), (k - 1) / 5)
        return [(cloud(0, -0.12), CLOUDS[(k - 1) // 2])] + snowflakes(1 + (k - 1) % 3, fill)
    return None


def bands(y0, y1, n, t=0.035, x0=0.18, x1=0.82):
    return [bar(x0, y0 + (y1 - y0) * k / max(1, n - 1), x1, y0 + (y1 - y0) * k / max(1, n - 1), t)
            for k in range(n)]


ICONS = {
    # weather, single
    "day": lambda: [(star(0.5, 0.5, 0.42, 0.30, 12), SUN_EDGE), (circle(0.5, 0.5, 0.26), SUN)],
    "night": lambda: [(minus(circle(0.5, 0.5, 0.36), circle(0.64, 0.40, 0.30)), MOON)],
    "cloudy": lambda: [(cloud(), CLOUDS[1])],
    "thunder": lambda: [(cloud(0, -0.14), CLOUDS[2]),
                        (polygon([(0.52, 0.52), (0.36, 0.76), (0.48, 0.76), (0.42, 0.96),
                                  (0.64, 0.68), (0.52, 0.68), (0.60, 0.52)]), THUNDER)],
    "fog": lambda: [(union(*bands(0.30, 0.70, 4)), hexc("#B0BEC5"))],
    "mist": lambda: [(union(*bands(0.38, 0.62, 3, x0=0.24, x1=0.76)), hexc("#90CAF9"))],
    "haze": lambda: [(circle(0.5, 0.36, 0.16), hexc("#FFE082")),
                     (union(*bands(0.56, 0.80, 3)), hexc("#BCAAA4"))],
    "dust": lambda: [(union(*[circle(0.2 + 0.15 * (k % 5), 0.3 + 0.2 * (k // 5) + 0.05 * (k % 2), 0.05)
                              for k in range(15)]), hexc("#A1887F"))],
    "weather_sunset": lambda: [(minus(circle(0.5, 0.66, 0.28), rect(0, 0.66, 1, 1)), hexc("#FB8C00")),
                               (rrect(0.12, 0.70, 0.88, 0.78, 0.04), hexc("#E64A19"))],
    "weather_sagittarius": lambda: [(star(0.5, 0.5, 0.42, 0.18, 5), hexc("#FF7043"))],
    "na": lambda: [(polygon([(0.5, 0.12), (0.88, 0.5), (0.5, 0.88), (0.12, 0.5)]), hexc("#757575"))],
    "droplet_heavy": lambda: [(droplet(), hexc("#0D47A1"))],
    "droplet_moderate": lambda: [(droplet(r=0.2), hexc("#42A5F5"))],
    "humiditygrey": lambda: [(droplet(), hexc("#9E9E9E"))],
    "outline_humidity_mid_24": lambda: [(minus(droplet(), droplet(r=0.17)), hexc("#212121")),
                                        (minus(droplet(r=0.17), rect(0, 0, 1, 0.6)), hexc("#212121"))],
    # app icons
    "ack": lambda: [(circle(0.5, 0.5, 0.40), hexc("#2E7D32")),
                    (union(bar(0.32, 0.52, 0.45, 0.64, 0.05), bar(0.45, 0.64, 0.69, 0.38, 0.05)),
                     hexc("#FFFFFF"))],
    "bookmark": lambda: [(polygon([(0.28, 0.12), (0.72, 0.12), (0.72, 0.88), (0.5, 0.68),
                                   (0.28, 0.88)]), hexc("#EF6C00"))],
    "clock": lambda: [(union(ring(0.5, 0.5, 0.40, 0.07), bar(0.5, 0.5, 0.5, 0.24, 0.04),
                             bar(0.5, 0.5, 0.68, 0.5, 0.04)), hexc("#455A64"))],
    "clock1": lambda: [(circle(0.5, 0.5, 0.40), hexc("#00897B")),
                       (union(bar(0.5, 0.5, 0.5, 0.24, 0.04), bar(0.5, 0.5, 0.68, 0.62, 0.04)),
                        hexc("#FFFFFF"))],
    "history": lambda: [(minus(ring(0.5, 0.5, 0.38, 0.07), polygon([(0.5, 0.5), (0.0, 0.62), (0.0, 0.30)])),
                         hexc("#5D4037")),
                        (polygon([(0.04, 0.44), (0.24, 0.44), (0.14, 0.60)]), hexc("#5D4037"))],
    "gear_12": lambda: [(minus(star(0.5, 0.5, 0.44, 0.34, 12), circle(0.5, 0.5, 0.13)), hexc("#607D8B"))],
    "info": lambda: [(circle(0.5, 0.5, 0.40), hexc("#1976D2")),
                     (union(circle(0.5, 0.31, 0.05), rrect(0.455, 0.42, 0.545, 0.72, 0.03)), hexc("#FFFFFF"))],
    "notifications": lambda: [(bell(), hexc("#1565C0"))],
    "ic_bell_check_outline": lambda: [(minus(bell(), union(circle(0.5, 0.42, 0.15),
                                                          polygon([(0.35, 0.42), (0.65, 0.42), (0.73, 0.66),
                                                                   (0.27, 0.66)]))), hexc("#F9A825"))],
    "baseline_chevron_left_24": lambda: [(polygon([(0.62, 0.18), (0.70, 0.26), (0.46, 0.5), (0.70, 0.74),
                                                   (0.62, 0.82), (0.30, 0.5)]), hexc("#000000"))],
    "show_svgrepo_com": lambda: [(minus(lens(), circle(0.5, 0.5, 0.11)), hexc("#37474F"))],
    "show_svgrepo_com__1_": lambda: [(minus(lens(), circle(0.5, 0.5, 0.11)), hexc("#1E88E5"))],
    "hide_svgrepo_com": lambda: [(minus(union(lens(), bar(0.2, 0.2, 0.8, 0.8, 0.04)),
                                        circle(0.5, 0.5, 0.11), bar(0.24, 0.16, 0.84, 0.76, 0.03)),
                                  hexc("#37474F"))],
    "hide_svgrepo_com__1_": lambda: [(minus(union(lens(), bar(0.2, 0.2, 0.8, 0.8, 0.04)),
                                            circle(0.5, 0.5, 0.11), bar(0.24, 0.16, 0.84, 0.76, 0.03)),
                                      hexc("#1E88E5"))],
    "ic_broken_image": lambda: [(minus(rrect(0.14, 0.14, 0.86, 0.86, 0.06),
                                       polygon([(0.14, 0.55), (0.40, 0.42), (0.60, 0.58), (0.86, 0.46),
                                                (0.86, 0.52), (0.60, 0.64), (0.40, 0.48), (0.14, 0.61)])),
                                 hexc("#9E9E9E"))],
    "ic_connection_error": lambda: [(polygon([(0.5, 0.10), (0.92, 0.86), (0.08, 0.86)]), hexc("#D32F2F")),
                                    (union(rrect(0.465, 0.36, 0.535, 0.64, 0.03), circle(0.5, 0.74, 0.045)),
                                     hexc("#FFFFFF"))],
    "loading_img": lambda: [(minus(ring(0.5, 0.5, 0.38, 0.09), polygon([(0.5, 0.5), (1.0, 0.0), (1.0, 0.5)])),
                             hexc("#9E9E9E"))],
    "p1": lambda: [(rrect(0.10, 0.10, 0.90, 0.90, 0.16), hexc("#7E57C2"))],
    "p2": lambda: [(rrect(0.10, 0.10, 0.90, 0.90, 0.16), hexc("#26A69A"))],
    "ic_launcher_background": lambda: [(rect(0, 0, 1, 1), hexc("#3DDC84"))],
    "ic_launcher_foreground": lambda: [(polygon([(0.5, 0.24), (0.76, 0.74), (0.24, 0.74)]), hexc("#073042"))],
}

MIPMAPS = {
    "ic_launcher": lambda: [(rrect(0.04, 0.04, 0.96, 0.96, 0.14), hexc("#3DDC84"))]
    + ICONS["ic_launcher_foreground"](),
    "ic_launcher_round": lambda: [(circle(0.5, 0.5, 0.46), hexc("#3DDC84"))]
    + ICONS["ic_launcher_foreground"](),
    "ic_launcher_foreground": ICONS["ic_launcher_foreground"],
}


# ---------------------------------------------------------------- flags
def hash_colour(name, salt):
    d = hashlib.sha256((salt + name).encode()).digest()
    hue = d[0] / 256.0
    sat = 0.55 + 0.4 * d[1] / 255.0
    val = 0.45 + 0.5 * d[2] / 255.0
    r, g, b = colorsys.hsv_to_rgb(hue, sat, val)
    return (round(r * 255), round(g * 255), round(b * 255), 255), d


def flag_pixels(name, w=48, h=32):
    if name == "flag_transparent":
        return [[(0, 0, 0, 0)] * w for _ in range(h)]
    c1, d = hash_colour(name, "a:")
    c2, _ = hash_colour(name, "b:")
    # keep the two bands apart: rotate the second hue if it lands too close to the first
    if abs(d[0] - hashlib.sha256(("b:" + name).encode()).digest()[0]) < 40:
        c2 = tuple(255 - v if i < 3 else v for i, v in enumerate(c2))
    layout = d[3] % 4  # 0: horizontal halves, 1: vertical halves, 2: 3 horizontal, 3: disc
    px = []
    for j in range(h):
        row = []
        for i in range(w):
            if layout == 0:
                c = c1 if j < h // 2 else c2
            elif layout == 1:
                c = c1 if i < w // 2 else c2
            elif layout == 2:
                c = c2 if h // 3 <= j < 2 * h // 3 else c1
            else:
                c = c2 if (i + 0.5 - w / 2) ** 2 + (j + 0.5 - h / 2) ** 2 <= (h * 0.3) ** 2 else c1
            row.append(c)
        px.append(row)
    return px


# ---------------------------------------------------------------- names from R.java
def r_fields(cls):
    text = open(R_JAVA, encoding="utf-8").read()
    m = re.search(r"class %s \{(.*?)\n    \}" % cls, text, re.S)
    return re.findall(r"int ([A-Za-z0-9_]+) *=", m.group(1)) if m else []


def fallback(name):
    c, d = hash_colour(name, "icon:")
    return [(rrect(0.14, 0.14, 0.86, 0.86, 0.12), c)]


def layers_for(name):
    if name in ICONS:
        return ICONS[name]()
    wl = weather_layers(name)
    if wl is not None:
        return wl
    print("placeholders: no design for %s, using a hash-coloured square" % name)
    return fallback(name)


def main():
    ddir = os.path.join(RES, "drawable")
    mdir = os.path.join(RES, "mipmap-mdpi")
    os.makedirs(ddir, exist_ok=True)
    os.makedirs(mdir, exist_ok=True)
    drawables = r_fields("drawable")
    mipmaps = r_fields("mipmap")
    wanted = {n + ".png" for n in drawables}
    for f in os.listdir(ddir):  # drop PNGs of names that left R.java
        if f.endswith(".png") and f not in wanted:
            os.remove(os.path.join(ddir, f))
    for name in drawables:
        if name.startswith("flag_"):
            write_png(os.path.join(ddir, name + ".png"), 48, 32, flag_pixels(name))
        else:
            write_png(os.path.join(ddir, name + ".png"), 48, 48, render(48, 48, layers_for(name)))
    for name in mipmaps:
        lay = MIPMAPS[name]() if name in MIPMAPS else fallback(name)
        write_png(os.path.join(mdir, name + ".png"), 48, 48, render(48, 48, lay))
    print("placeholders: %d drawables, %d mipmaps" % (len(drawables), len(mipmaps)))


if __name__ == "__main__":
    main()
