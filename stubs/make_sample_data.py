"""Writes the sample data of the download server stand-in and the app's empty fav.db asset.

server/reference/countries/dbinfo.txt and server/reference/countries/1/dict.db.zip hold a few
countries. Each article is stored as app.core.StringDecoder reads it with its keys as given: each
block of up to 1000 bytes gets 24 padding bytes and is rotated right by one byte.
Run from stubs/: python3 make_sample_data.py
"""
import os, sqlite3, zipfile

COUNTRIES = [
    ("Austria", "Austria is a landlocked country in Central Europe. Capital: Vienna. "
                "The Alps cover much of its west and south; the Danube crosses the north."),
    ("Brazil", "Brazil is the largest country in South America. Capital: Brasília. "
               "Most of the Amazon rainforest lies within its borders."),
    ("Canada", "Canada is a country in North America. Capital: Ottawa. "
               "It has ten provinces and three territories and the longest coastline of any country."),
    ("Egypt", "Egypt is a country in North Africa and the Sinai Peninsula. Capital: Cairo. "
              "The Nile flows north through it to the Mediterranean Sea."),
    ("Japan", "Japan is an island country in East Asia. Capital: Tokyo. "
              "Its four main islands are Honshu, Hokkaido, Kyushu and Shikoku."),
    ("Kenya", "Kenya is a country in East Africa. Capital: Nairobi. "
              "It lies on the equator, with the Indian Ocean to its southeast."),
]


def encode(text):
    data, out = text.encode("utf-8"), b""
    for start in range(0, len(data), 1000):
        block = data[start:start + 1000] + b"\0" * 24
        out += block[-1:] + block[:-1]
    return out


def main():
    folder = "server/reference/countries"
    os.makedirs(folder + "/1", exist_ok=True)
    if os.path.exists("dict.db"):
        os.remove("dict.db")
    db = sqlite3.connect("dict.db")
    db.execute("CREATE TABLE items(_id INTEGER PRIMARY KEY, name TEXT, article BLOB)")
    db.executemany("INSERT INTO items(name, article) VALUES(?, ?)",
                   [(name, encode(article)) for name, article in COUNTRIES])
    db.commit()
    db.close()
    with zipfile.ZipFile(folder + "/1/dict.db.zip", "w", zipfile.ZIP_DEFLATED) as z:
        z.write("dict.db")
    with open(folder + "/dbinfo.txt", "w") as info:
        info.write("version=1\ndictdbsize=%d\ndictdbzipsize=%d\nimagessize=0\n"
                   % (os.path.getsize("dict.db"), os.path.getsize(folder + "/1/dict.db.zip")))
    os.remove("dict.db")

    fav = "../src/main/assets/fav.db"
    if os.path.exists(fav):
        os.remove(fav)
    db = sqlite3.connect(fav)
    db.execute("CREATE TABLE favorites(_id INTEGER PRIMARY KEY, name TEXT)")
    db.execute("CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER, name TEXT)")
    db.execute("CREATE TABLE scroll(page INTEGER PRIMARY KEY, y INTEGER)")
    db.commit()
    db.close()


main()
