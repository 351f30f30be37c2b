/*
 * Cancels the dialog, stores a photo output file in activity.pictureFile and launches the camera
 * with that file as EXTRA_OUTPUT under request code 199. The activity can then match the result
 * and read the photo from pictureFile.
 */
package app.calllog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanmelio.mizudroid.app.NewUserReg;

import java.io.File;

public class UserRegPhotoListener implements DialogInterface.OnClickListener
{

    public final NewUserReg activity;

    public UserRegPhotoListener(NewUserReg activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        activity.pictureFile = createImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.pictureFile));
        activity.startActivityForResult(intent, 199);
    }


    private File createImageFile()
    {
        try
        {
            File file = null;
            File albumDir;

            try
            {
                // API level 8 and above use a BAC folder in the public Pictures directory, created
                // when missing; older levels use the external storage root.
                if (AppCore.getApiLevel() >= 8)
                    albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
                else
                    albumDir = Environment.getExternalStorageDirectory();

                if (!albumDir.exists())
                    albumDir.mkdirs();
            }
            catch (Throwable t1)
            {
                albumDir = null;
                AppCore.getInstance().log(2,"newusereg getAlbumDir", t1);
            }

            // The name is fixed, so every capture reuses the same path. If the directory step
            // threw, albumDir is null, this line throws, and the outer catch logs it and returns
            // null.
            file = new File(albumDir.toString() + "/" + "image.jpg");
            return file;
        }
        catch (Throwable t)
        {
            AppCore.getInstance().log(2,"newusereg CreateImageFile", t);
        }
        return null;
    }

}
