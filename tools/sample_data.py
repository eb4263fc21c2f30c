#!/usr/bin/env python3
"""Writes the sample data: the guide catalogue shipped in the app's assets
(src/main/assets/availablemaps.sqlite) and, for the stand-in server (stubs/server/), each guide's
map zip (placeholder .ulmbin with the map's extent, .ulmdb database, search index files for the
new format) and article zips. Run from the project root: python3 tools/sample_data.py"""
import json, os, sqlite3, struct, unicodedata, zipfile, zlib

ASSETS, SERVER = 'src/main/assets', 'stubs/server'
LANGS = ['EN', 'DE', 'FR', 'ES', 'IT']

def norm(s):
    return ''.join(c for c in unicodedata.normalize('NFD', s) if not unicodedata.combining(c)).lower()

# ------------------------------------------------------------------ catalogue
CONTINENTS = [('EU', 'Europe', 'Europa'), ('AS', 'Asia', 'Asien')]
COUNTRIES = [('AT', 'EU', 'AT', None, 0, 'Austria', 'Österreich'), ('DE', 'EU', 'DE', None, 0, 'Germany', 'Deutschland'),
             ('IN', 'AS', 'IN', 1, 0, 'India', 'Indien')]
STATES = [('BE', 'DE', 'Berlin', 'Berlin'), ('BY', 'DE', 'Bavaria', 'Bayern'), ('GA', 'IN', 'Goa', 'Goa'), ('MH', 'IN', 'Maharashtra', 'Maharashtra')]
MAPTYPES = [('CITY', 'City guides', 'Stadtführer'), ('REGION', 'Region guides', 'Regionalführer')]
# id, country, state, type, name en, name de, prefix, version, replaced by, new format, extent (minLat, minLon, maxLat, maxLon), centre, articles
MAPS = [
    (1101, 'AT', None, 'CITY', 'Vienna', 'Wien', 'vienna', 3, 0, True, (48.11, 16.18, 48.33, 16.58), (48.2084, 16.3731), True),
    (1102, 'AT', None, 'CITY', 'Salzburg', 'Salzburg', 'salzburg', 2, 0, False, (47.75, 12.98, 47.85, 13.12), (47.8009, 13.0433), True),
    (1106, 'AT', None, 'REGION', 'Tyrol', 'Tirol', 'tyrol', 1, 0, True, (46.65, 10.10, 47.75, 12.97), (47.2692, 11.4041), False),
    (1103, 'DE', 'BE', 'CITY', 'Berlin', 'Berlin', 'berlin', 1, 0, True, (52.34, 13.09, 52.68, 13.76), (52.5200, 13.4050), False),
    (1104, 'DE', 'BY', 'CITY', 'Munich', 'München', 'munich_v1', 1, 1105, True, (48.06, 11.36, 48.25, 11.72), (48.1372, 11.5756), False),
    (1105, 'DE', 'BY', 'CITY', 'Munich', 'München', 'munich', 2, 0, True, (48.06, 11.36, 48.25, 11.72), (48.1372, 11.5756), False),
    (1107, 'DE', 'BY', 'CITY', 'Nuremberg', 'Nürnberg', 'nuremberg', 1, 0, True, (49.37, 10.99, 49.54, 11.20), (49.4521, 11.0767), False),
    (1201, 'IN', 'GA', 'REGION', 'Goa', 'Goa', 'goa', 4, 0, False, (14.89, 73.68, 15.80, 74.34), (15.4989, 73.8278), True),
    (1202, 'IN', 'MH', 'CITY', 'Mumbai', 'Mumbai', 'mumbai', 1, 0, True, (18.89, 72.77, 19.27, 72.99), (19.0760, 72.8777), False),
]

# map format versions other than the current 40: Nuremberg's guide is in a format the app no longer supports
FORMATS = {1107: 39}

# new-format objects: map id -> records of the search index
def rec(oid, name, typ, lat, lng, score, boundary, **kw):
    r = {'objectID': str(oid), 'mapobjectID': oid, 'name': name, 'nameEN': name, 'objTypeID': typ, 'boundaryID': boundary,
         'customScore': score, '_geoloc': {'lat': lat, 'lng': lng}}
    r.update(kw)
    return r
NEW = {
    1101: ([rec(11011, "St. Stephen's Cathedral", 1001, 48.2085, 16.3731, 9.5, 1, nameDE='Stephansdom', street='Stephansplatz', housenumber='3',
                postcode='1010', website='www.stephanskirche.example', wikiTitle={'en': "St. Stephen's Cathedral"},
                wikiUri={'en': 'St._Stephen_s_Cathedral.html'}, wikiAbstract={'en': 'The mother church of Vienna, with its roof of coloured tiles.'}),
            rec(11012, 'Hotel Sacher', 1401, 48.2039, 16.3694, 8.8, 1, street='Philharmoniker Straße', housenumber='4', phone='+43 1 514560',
                bookingURL='at/sacher-wien.html', bookingReviewsScore=9.1, bookingReviewsCount=120, bookingRating=5, bookingPriceMin=300, bookingPriceMax=600),
            rec(11016, 'Hotel Wandl', 1401, 48.2101, 16.3717, 7.9, 1, bookingURL='at/wandl.html', bookingReviewsScore=8.4,
                bookingReviewsCount=80, bookingRating=4, bookingPriceMin=120, bookingPriceMax=210),
            rec(11013, 'Café Central', 201, 48.2104, 16.3655, 8.2, 1, cuisine='Viennese', phone='+43 1 5333763', website='www.cafecentral.example',
                openingHours='Mo-Sa 07:30-22:00'),
            rec(11014, 'Schönbrunn Palace', 1002, 48.1845, 16.3122, 9.7, 13, nameDE='Schloss Schönbrunn', wikiTitle={'en': 'Schönbrunn Palace'},
                wikiUri={'en': 'Sch_nbrunn_Palace.html'}, wikiAbstract={'en': 'The summer residence of the Habsburgs.'}),
            rec(11015, 'Naschmarkt', 501, 48.1985, 16.3633, 7.5, 4, openingHours='Mo-Sa 06:00-19:30')],
           {1: 'Innere Stadt', 4: 'Wieden', 13: 'Hietzing'}),
    1103: ([rec(11031, 'Brandenburg Gate', 1002, 52.5163, 13.3777, 9.6, 1, nameDE='Brandenburger Tor'),
            rec(11032, 'Markthalle Neun', 501, 52.5021, 13.4319, 7.1, 2)], {1: 'Mitte', 2: 'Kreuzberg'}),
    1104: ([rec(11041, 'Frauenkirche', 1001, 48.1386, 11.5736, 9.0, 1)], {1: 'Altstadt'}),
    1105: ([rec(11051, 'Frauenkirche', 1001, 48.1386, 11.5736, 9.0, 1), rec(11052, 'Viktualienmarkt', 501, 48.1351, 11.5762, 8.0, 1)], {1: 'Altstadt'}),
    1107: ([rec(11071, 'Nuremberg Castle', 1002, 49.4577, 11.0757, 9.0, 1)], {1: 'Altstadt'}),
    1106: ([rec(11061, 'Golden Roof', 1002, 47.2686, 11.3933, 8.7, 1)], {1: 'Innsbruck'}),
    # Mumbai's street food stalls fill more than one page of search results
    1202: ([rec(12021, 'Gateway of India', 1002, 18.9220, 72.8347, 9.2, 1)]
           + [rec(12100 + i, 'Street food stall %d' % i, 202, 18.93 + i * 0.001, 72.83, 5.0, 1) for i in range(60)], {1: 'Colaba'}),
}
# old-format objects: map id -> (types, objects, articles, addresses, boundaries, addon objects)
OLD_TYPES = [(2001, 'Church', 10), (2002, 'Fort', 10), (2003, 'Beach', 4), (2004, 'Museum', 9), (2005, 'Restaurant', 2), (2006, 'Hotel', 14), (1275, 'Street', 6)]
OLD = {
    1102: ([(11021, "Mozart's Birthplace", 'Mozarts Geburtshaus', 2004, 47.8000, 13.0433, 1, 'Getreidegasse', '9'),
            (11022, 'Salzburg Cathedral', 'Salzburger Dom', 2001, 47.7980, 13.0466, 1, 'Domplatz', '1'),
            (11023, 'Getreidegasse', None, 1275, 47.8003, 13.0420, 1, None, None),
            (11024, 'Hohensalzburg Fortress', 'Festung Hohensalzburg', 2002, 47.7948, 13.0477, 1, None, None)],
           {11021: ("Mozart's Birthplace", 'Where Wolfgang Amadeus Mozart was born in 1756.'),
            11022: ('Salzburg Cathedral', 'The baroque cathedral of the archbishops.')},
           [(1, 11023, '3', 47.8004, 13.0425), (2, 11023, '9', 47.8001, 13.0432)], {1: 'Altstadt'}, []),
    1201: ([(12011, 'Basilica of Bom Jesus', None, 2001, 15.5009, 73.9116, 1, None, None),
            (12012, 'Fort Aguada', None, 2002, 15.4920, 73.7730, 2, None, None),
            (12013, 'Calangute Beach', None, 2003, 15.5439, 73.7553, 2, None, None),
            (12014, 'MG Road', None, 1275, 15.4989, 73.8278, 3, None, None),
            (12015, 'Fisherman\'s Wharf', None, 2005, 15.4806, 73.8300, 3, 'MG Road', '12')],
           {12011: ('Basilica of Bom Jesus', 'The church that holds the remains of St. Francis Xavier.'),
            12012: ('Fort Aguada', 'A Portuguese fort with a lighthouse above the Mandovi.')},
           [(1, 12014, '12', 15.4990, 73.8275), (2, 12014, '14', 15.4992, 73.8279)], {1: 'Old Goa', 2: 'Bardez', 3: 'Panaji'},
           # add-on objects: one that takes over a main object's id (overlap), new ones, and hotels with their booking
           # values (page, stars, review score and count, price range)
           [(12099, 12013, 2003, 'Calangute Beach', 15.5439, 73.7553), (12098, None, 2005, 'Beach Shack Sunset', 15.5401, 73.7560),
            (12097, None, 2006, 'Hotel Mandovi', 15.4997, 73.8262, 'in/mandovi-panaji.html', 3, 8.2, 64, 45, 90),
            (12096, None, 2006, 'Hotel Fidalgo', 15.4993, 73.8290, 'in/fidalgo-panaji.html', 4, 8.6, 150, 60, 120)]),
}
RECOMMENDATIONS = [(11011, 'Climb the south tower for the view.', 'Anna', None, 501), (11011, 'Go early in the morning.', 'Ben', None, 502),
                   (11013, 'Try the apple strudel.', 'Anna', None, 501), (12011, 'Dress modestly, it is a church.', 'Ravi', None, 601)]

def catalogue():
    path = os.path.join(ASSETS, 'availablemaps.sqlite')
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    names = ', '.join('NAME_%s TEXT' % l for l in LANGS)
    db.execute('CREATE TABLE CONTINENTS (CONTINENT_ID TEXT PRIMARY KEY, %s)' % names)
    db.execute('CREATE TABLE COUNTRIES (COUNTRY_ID TEXT PRIMARY KEY, CONTINENT_ID TEXT, ISO_CODE TEXT, NON_LATIN INTEGER, HOUSENUMBER_FIRST INTEGER, %s)' % names)
    db.execute('CREATE TABLE STATES (STATE_ID TEXT PRIMARY KEY, COUNTRY_ID TEXT, %s)' % names)
    db.execute('CREATE TABLE MAPTYPES (MAPTYPE_ID TEXT PRIMARY KEY, %s)' % names)
    db.execute('CREATE TABLE MAPS (MAP_ID INTEGER PRIMARY KEY, COUNTRY_ID TEXT, STATE_ID TEXT, MAPTYPE_ID TEXT, %s, FILE_NAME TEXT, VERSION INTEGER,'
               ' MAP_DATE INTEGER, R_FILE_SIZE REAL, %s, %s, REPLACED_BY INTEGER, SEARCH_TEXT TEXT)'
               % (names, ', '.join('WIKI_SIZE_%s REAL' % l for l in LANGS), ', '.join('WIKI_COUNT_%s INTEGER' % l for l in LANGS)))
    for c in CONTINENTS:
        db.execute('INSERT INTO CONTINENTS (CONTINENT_ID, NAME_EN, NAME_DE) VALUES (?,?,?)', c)
    for c in COUNTRIES:
        db.execute('INSERT INTO COUNTRIES (COUNTRY_ID, CONTINENT_ID, ISO_CODE, NON_LATIN, HOUSENUMBER_FIRST, NAME_EN, NAME_DE) VALUES (?,?,?,?,?,?,?)', c)
    for s in STATES:
        db.execute('INSERT INTO STATES (STATE_ID, COUNTRY_ID, NAME_EN, NAME_DE) VALUES (?,?,?,?)', s)
    for t in MAPTYPES:
        db.execute('INSERT INTO MAPTYPES (MAPTYPE_ID, NAME_EN, NAME_DE) VALUES (?,?,?)', t)
    for m in MAPS:
        mid, country, state, typ, en, de, prefix, version, replaced, new, extent, centre, wiki = m
        zsize = os.path.getsize(os.path.join(SERVER, 'v5_android', prefix + '.ulmbin.zip')) if os.path.exists(os.path.join(SERVER, 'v5_android', prefix + '.ulmbin.zip')) else 40000
        wpath = os.path.join(SERVER, 'wiki_%d_en.zip' % mid)
        wsize = os.path.getsize(wpath) / 1e6 if wiki else None
        wcount = len(OLD[mid][1]) if wiki and mid in OLD else (sum(1 for r in NEW[mid][0] if 'wikiUri' in r) if wiki else None)
        db.execute('INSERT INTO MAPS (MAP_ID, COUNTRY_ID, STATE_ID, MAPTYPE_ID, NAME_EN, NAME_DE, FILE_NAME, VERSION, MAP_DATE, R_FILE_SIZE,'
                   ' WIKI_SIZE_EN, WIKI_COUNT_EN, REPLACED_BY, SEARCH_TEXT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   (mid, country, state, typ, en, de, prefix + '.ulmbin.zip', version, 1700000000 + version, zsize / 1e6,
                    wsize, wcount, replaced, norm(en + ' ' + de)))
    db.commit()
    db.close()

def map_config(db, m, fmt):
    mid, extent, centre = m[0], m[10], m[11]
    db.execute('CREATE TABLE MAP_CONFIG (ID INTEGER, VERSION INTEGER, LANGUAGE TEXT, CORD1_LATITUDE REAL, CORD1_LONGITUDE REAL, CORD2_LATITUDE REAL,'
               ' CORD2_LONGITUDE REAL, CENTER_LATITUDE REAL, CENTER_LONGITUDE REAL, MIN_ZOOM INTEGER, MAX_ZOOM INTEGER, STYLESHEET_NAME TEXT,'
               ' STYLESHEET_CREATED_AT INTEGER)')
    db.execute('INSERT INTO MAP_CONFIG VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)',
               (mid, fmt, 'en', extent[0], extent[1], extent[2], extent[3], centre[0], centre[1], 12, 18, 'original', 1700000000))
    db.execute('CREATE TABLE recommendation (mm_object_id INTEGER, message TEXT, author_name TEXT, author_picture TEXT, author_hub_id INTEGER)')
    db.executemany('INSERT INTO recommendation VALUES (?,?,?,?,?)', RECOMMENDATIONS)

MM_OBJECT = ('CREATE TABLE mm_object (mm_object_id INTEGER PRIMARY KEY, overlap_id INTEGER, searchtextnorm TEXT, object_name TEXT,'
             ' object_name_en TEXT, object_name_de TEXT, object_name_fr TEXT, object_name_es TEXT, object_name_it TEXT, obj_type INTEGER,'
             ' cuisine TEXT, denomination TEXT, operator TEXT, phone TEXT, website TEXT, opening_hours TEXT, addrstreet TEXT,'
             ' addrpostcode TEXT, addrhouseno TEXT, latitude REAL, longitude REAL, boundary_id INTEGER)')

def old_db(path, m):
    objects, articles, addresses, boundaries, _ = OLD[m[0]]
    db = sqlite3.connect(path)
    map_config(db, m, 40)
    db.execute(MM_OBJECT)
    for oid, en, de, typ, lat, lon, boundary, street, number in objects:
        db.execute('INSERT INTO mm_object (mm_object_id, searchtextnorm, object_name, object_name_en, object_name_de, obj_type, addrstreet,'
                   ' addrhouseno, latitude, longitude, boundary_id) VALUES (?,?,?,?,?,?,?,?,?,?,?)',
                   (oid, norm(' '.join(x for x in (en, de, street) if x)), de or en, en, de, typ, street, number, lat, lon, boundary))
    db.execute('CREATE TABLE obj_type (obj_type_id INTEGER PRIMARY KEY, sort_order INTEGER, do_not_show_in_list INTEGER, force_own_category INTEGER,'
               ' cat1_id INTEGER, cat1_sort_order INTEGER, cat1 TEXT, cat1_plural TEXT, cat1_do_not_show_in_list INTEGER, cat1_force_own_category INTEGER,'
               ' cat2_id INTEGER, cat2_sort_order INTEGER, cat2 TEXT, cat2_plural TEXT, cat2_do_not_show_in_list INTEGER, cat2_force_own_category INTEGER,'
               ' cat3 TEXT, cat3_plural TEXT)')
    for tid, name, cat1 in OLD_TYPES:
        db.execute('INSERT INTO obj_type VALUES (?,0,0,0,?,0,?,NULL,0,0,0,0,NULL,NULL,0,0,NULL,NULL)', (tid, cat1, name))
    # the old article table: titles and abstracts; the app adds the uri_<lang> columns on set-up
    db.execute('CREATE TABLE wikipedia (elbedor_id INTEGER PRIMARY KEY, %s, %s)' % (', '.join('title_%s TEXT' % l.lower() for l in LANGS),
               ', '.join('abstract_%s TEXT' % l.lower() for l in LANGS)))
    for oid, (title, abstract) in articles.items():
        db.execute('INSERT INTO wikipedia (elbedor_id, title_en, abstract_en) VALUES (?,?,?)', (oid, title, abstract))
    db.execute('CREATE TABLE address (address_id INTEGER PRIMARY KEY, mm_object_id INTEGER, housenumber TEXT, latitude REAL, longitude REAL)')
    db.executemany('INSERT INTO address VALUES (?,?,?,?,?)', addresses)
    db.execute('CREATE TABLE boundary (boundary_id INTEGER PRIMARY KEY, name TEXT)')
    db.executemany('INSERT INTO boundary VALUES (?,?)', boundaries.items())
    db.commit()
    db.close()

def addon_db(path, m):
    db = sqlite3.connect(path)
    db.execute(MM_OBJECT[:-1] + ', booking_url TEXT, booking_rating INTEGER, booking_reviews_score REAL, booking_reviews_count INTEGER,'
               ' booking_price_min REAL, booking_price_max REAL)')
    for oid, overlap, typ, name, lat, lon, *booking in OLD[m[0]][4]:
        db.execute('INSERT INTO mm_object (mm_object_id, overlap_id, obj_type, searchtextnorm, object_name, object_name_en, latitude, longitude,'
                   ' booking_url, booking_rating, booking_reviews_score, booking_reviews_count, booking_price_min, booking_price_max)'
                   ' VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)', (oid, overlap, typ, norm(name), name, name, lat, lon, *(booking or [None] * 6)))
    db.commit()
    db.close()

def new_db(path, m):
    db = sqlite3.connect(path)
    map_config(db, m, FORMATS.get(m[0], 40))
    db.commit()
    db.close()

def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

def article(title, abstract, links):
    heads = ['History', 'Architecture', 'Visiting']
    toc = ''.join('<li><a href="#%s"><span class="tocnumber">%d</span> <span class="toctext">%s</span></a></li>' % (h, i + 1, h) for i, h in enumerate(heads))
    body = ''.join('<h2 id="%s">%s</h2><p>%s</p>' % (h, h, abstract) for h in heads)
    link = ''.join('<p>See also <a href="%s">%s</a>.</p>' % (f, t) for f, t in links)
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1><img src="images/%s.png" srcset="images/%s.png 2x">'
            '<p>%s</p><div id="toc"><ul>%s</ul></div>%s%s</body></html>' % (title, title, 'photo', 'photo', abstract, toc, body, link))

def wiki_zip(m):
    mid = m[0]
    if mid in OLD:
        pages = [(t.replace("'", '_').replace(' ', '_').replace('ö', '_') + '.html', t, a) for t, a in OLD[mid][1].values()]
    else:
        pages = [(r['wikiUri']['en'], r['wikiTitle']['en'], r['wikiAbstract']['en']) for r in NEW[mid][0] if 'wikiUri' in r]
    with zipfile.ZipFile(os.path.join(SERVER, 'wiki_%d_en.zip' % mid), 'w', zipfile.ZIP_DEFLATED) as z:
        for f, t, a in pages:
            z.writestr('%d_en/%s' % (mid, f), article(t, a, [(o[0], o[1]) for o in pages if o[0] != f]))
        z.writestr('%d_en/images/photo.png' % mid, png(8, 8, (200, 120, 40)))

def map_zip(m):
    mid, prefix, new, extent = m[0], m[6], m[9], m[10]
    tmp = os.path.join(SERVER, 'tmp')
    os.makedirs(tmp, exist_ok=True)
    files = {prefix + '.ulmbin': ('%f %f %f %f\n' % extent).encode()}
    db = os.path.join(tmp, prefix + '.ulmdb')
    (new_db if new else old_db)(db, m)
    files[prefix + '.ulmdb'] = open(db, 'rb').read()
    if new:
        records, boundaries = NEW[mid]
        files[prefix + '.idx'] = ''.join(json.dumps(r, ensure_ascii=False) + '\n' for r in records).encode()
        files[prefix + '.bidx'] = ''.join(json.dumps({'objectID': str(k), 'name': v}) + '\n' for k, v in boundaries.items()).encode()
    elif OLD[mid][4]:
        addon = os.path.join(tmp, prefix + '.ulmdbAddon')
        addon_db(addon, m)
        files[prefix + '.ulmdbAddon'] = open(addon, 'rb').read()
    with zipfile.ZipFile(os.path.join(SERVER, 'v5_android', prefix + '.ulmbin.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in files.items():
            z.writestr(name, data)
    for f in os.listdir(tmp):
        os.remove(os.path.join(tmp, f))
    os.rmdir(tmp)

if __name__ == '__main__':
    os.makedirs(os.path.join(SERVER, 'v5_android'), exist_ok=True)
    # no operator's SIM unlocks the promotion; only a test's own call to the stand-in server may add one
    with open(os.path.join(SERVER, 'CMTGSIMWhiteList-Android.json'), 'w') as f:
        f.write('[]')
    for m in MAPS:
        if m[0] != 1106:  # the server lacks Tyrol's map: its download fails
            map_zip(m)
        if m[12]:
            wiki_zip(m)
    catalogue()
