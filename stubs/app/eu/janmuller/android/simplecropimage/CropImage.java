// Stand-in for the crop activity library (CropImage): shows the image at IMAGE_PATH with Save and
// Discard; Save writes the centre area of the asked aspect, scaled to OUTPUT_X x OUTPUT_Y, back to
// IMAGE_PATH and returns RESULT_OK with IMAGE_PATH; Discard returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.jalmerex.mbeans.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    private String mImagePath;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);

        mImagePath = getIntent().getStringExtra(IMAGE_PATH);
        mBitmap = BitmapFactory.decodeFile(mImagePath);
        // An unreadable image ends the activity at once, as cancelled.
        if (mBitmap == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.image)).setImageBitmap(mBitmap);

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    /**
     * Cuts the largest centred area with the asked aspect (whole image when none is asked), scales
     * it to the asked output size and writes it over the source file.
     */
    private void onSaveClicked() {
        Intent extras = getIntent();
        int aspectX = extras.getIntExtra(ASPECT_X, 0);
        int aspectY = extras.getIntExtra(ASPECT_Y, 0);
        int outputX = extras.getIntExtra(OUTPUT_X, 0);
        int outputY = extras.getIntExtra(OUTPUT_Y, 0);

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX)
                cropWidth = height * aspectX / aspectY;
            else
                cropHeight = width * aspectY / aspectX;
        }
        // The crop area is always the centre here, with no user adjustment; the library's crop
        // screen lets the user move and resize it.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (outputX > 0 && outputY > 0)
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);

        Bitmap.CompressFormat format = mImagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            FileOutputStream out = new FileOutputStream(mImagePath);
            cropped.compress(format, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, mImagePath));
        }
        catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
