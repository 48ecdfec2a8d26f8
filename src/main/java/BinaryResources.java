/*
 * Reads a packed archive from one classpath resource. load parses a header table into parallel
 * name, offset and size arrays, and each later read reopens the resource and skips to an entry's
 * offset. indexOf turns a name into an index for readEntry, openEntryStream and the image loaders.
 * readEntry leaves the entry's size in dataLength, and loadImageEntry reads it from there.
 * loadFont chains these calls to build a SpriteSheet and a BitmapFont from three entries. Failures
 * print a short message and yield null or -1 instead of throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 ** Packed resource loader.
 */
final class BinaryResources {

    int entryCount = 0;
    String[] names;
    int[] offsets;
    int[] sizes;
    String path;
    /**
     * Size of the entry last read by readEntry. loadImageEntry uses it straight after that call,
     * so the two calls must stay paired.
     */
    int dataLength;

    /*
     ** Retrieves resource DB and loads headers.
     */
    public BinaryResources(String inPath) {
        load(inPath, true);
    }

    public BinaryResources(String inPath, boolean short_offset) {
        load(inPath, short_offset);
    }

    /**
     * Header layout: a two-byte entry count, then for each entry its offset, size and name length,
     * then that many name bytes, each widened to a char. The three numbers are two-byte fields
     * when short_offset is true and four-byte fields otherwise.
     */
    private void load(String inPath, boolean short_offset) {

        path = inPath;

        try {
            DataInputStream dataFile;
            Class dbClass = this.getClass();
            dataFile = new DataInputStream(dbClass.getResourceAsStream(path));
            entryCount = dataFile.readShort();
            names = new String[entryCount];
            offsets = new int[entryCount];
            sizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {


                int nameLength;
                if (short_offset) {
                    offsets[i] = dataFile.readShort();
                    sizes[i] = dataFile.readShort();
                    nameLength = dataFile.readShort();
                } else {
                    offsets[i] = dataFile.readInt();
                    sizes[i] = dataFile.readInt();
                    nameLength = dataFile.readInt();
                }


                names[i] = "";
                for (int n = 0; n < nameLength; n++) {
                    names[i] += (char) dataFile.readByte();
                }
            }
            dataFile.close();
        } catch (Exception e) {
            System.out.println("bin.err-" + path);
        }
    }

    public final int indexOf(String findName) {
        int index = -1;
        for (int i = 0; i < entryCount; i++) {
            if (0 == names[i].compareTo(findName)) {
                index = i;
                break;
            }
        }
        if (index == -1) { // No archive entry with this name
            System.out.println("bin.err-" + findName);
        }
        return index;
    }

    private byte[] readEntry(int entryNum) {
        byte[] rawBytes = null;
        DataInputStream dataFile;

        try {
            Class dbClass = this.getClass();
            dataFile = new DataInputStream(dbClass.getResourceAsStream(path));
            // The stream starts at the file's first byte, so two is added to step over the entry
            // count that load read first. Stored offsets therefore count from just past that
            // count.
            dataFile.skipBytes(offsets[entryNum] + 2);
            dataLength = sizes[entryNum];
            rawBytes = new byte[dataLength];
            dataFile.readFully(rawBytes, 0, dataLength);
            dataFile.close();
        } catch (Exception e) {
            System.out.println("bin.err-" + path);
        }
        return rawBytes;
    }

    public final InputStream openStream(String findName) {

        // A leading slash is dropped before the lookup, so a classpath-style path such as "/a.png"
        // matches the name "a.png".
        if (findName.charAt(0) == '/') {
            findName = findName.substring(1);
        }

        return openEntryStream(indexOf(findName));
    }

    /**
     * Returns the raw resource stream positioned at the entry's first byte. It is not limited to
     * the entry's size, so the caller must stop reading at the entry's end and must close it. An
     * index of -1 fails on the array access and returns null.
     */
    private InputStream openEntryStream(int entryNum) {
        InputStream s;
        DataInputStream dataFile;

        try {
            Class dbClass = this.getClass();
            s = dbClass.getResourceAsStream(path);
            dataFile = new DataInputStream(s);
            dataFile.skipBytes(offsets[entryNum] + 2);
        } catch (Exception e) {
            System.out.println("bin.err-" + path);
            return null;
        }

        return s;
    }

    private Image loadImage(String findName) {
        if (findName.charAt(0) == '/') {
            findName = findName.substring(1);
        }
        return loadImageEntry(indexOf(findName));
    }

    private Image loadImageEntry(int entryNum) {
        byte[] rawBytes;
        Image i = null;
        // A negative index, -1 for a missing name, gives no image.
        if (entryNum < 0) {
            return null;
        }
        if (entryNum >= entryCount) {
            return null;
        }
        rawBytes = readEntry(entryNum);
        i = Image.createImage(rawBytes, 0, dataLength);
        return i;
    }

    final BitmapFont loadFont(String inFontName, String inSSName, String textureName) {
        BitmapFont f = null;
        InputStream s;

        try {
            // The texture image and the sheet-layout entry build the SpriteSheet, and the font
            // entry then draws from it. If any step throws, a message is printed and null is
            // returned.
            Image t = loadImage(textureName);
            s = openStream(inSSName);
            SpriteSheet ss = new SpriteSheet(t, s);
            s.close();
            s = openStream(inFontName);
            f = new BitmapFont(s, ss);
            s.close();

        } catch (Exception e) {
            System.out.println("fnt err-(" + inFontName);
        }

        return f;
    }
}
