# Writes the placeholder images (tiny solid-colour PNGs) of the radio server stand-in.
import zlib, struct
def png(name, w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
imgs = {
 'logo.png': (128,128,(200,30,60)), 'background.png': (90,160,(20,20,40)), 'dashboard.png': (160,90,(40,60,120)),
 'banner1.png': (320,50,(240,160,0)), 'banner2.png': (320,50,(0,150,200)),
 'station1.png': (96,96,(220,60,60)), 'station2.png': (96,96,(60,160,80)), 'station3.png': (96,96,(80,80,200)),
 'icon.png': (48,48,(255,255,255)), 'cover1.png': (100,100,(150,50,150)), 'cover2.png': (100,100,(50,150,150)),
 'cover3.png': (100,100,(150,150,50)), 'news.png': (80,60,(100,100,100)), 'podcast.png': (80,80,(180,90,30)),
 'video.png': (160,90,(10,10,10)), 'artist.png': (64,64,(90,60,30)),
}
for n, (w, h, c) in imgs.items():
    png(n, w, h, c)
