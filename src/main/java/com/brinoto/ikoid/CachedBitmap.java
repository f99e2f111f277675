package com.brinoto.ikoid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A game's icon that survives the Java serialization of the cache file: a Bitmap is not
 * Serializable, so it is written as PNG and decoded when read back.
 */
public class CachedBitmap implements Serializable {
    /**
     * Transient because Bitmap is not Serializable; writeObject and readObject carry it as PNG
     * bytes instead.
     */
    private transient Bitmap bitmap;

    public CachedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        out.writeObject(png.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte[] png = (byte[]) in.readObject();
        // decodeByteArray gives null for bytes it cannot decode.
        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
