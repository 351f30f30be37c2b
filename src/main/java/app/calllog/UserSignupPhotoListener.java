/*
 * On click, the dialog is cancelled and a target photo file is chosen and kept in
 * activity.pictureFile. The camera app is then started with that file as EXTRA_OUTPUT under
 * request code 199, so the signup activity can match the result and read the picture from
 * pictureFile.
 */
package app.calllog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanmelio.mizudroid.app.NewUserSignup;

import java.io.File;

public class UserSignupPhotoListener implements DialogInterface.OnClickListener
{

    public final NewUserSignup activity;

    public UserSignupPhotoListener(NewUserSignup activity)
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
                // From API level 8 the photo goes into a BAC folder under the public Pictures
                // directory, created if missing; below that, the external storage root is used.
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
                AppCore.getInstance().log(2,"newusersignup getAlbumDir", t1);
            }

            // Each capture lands on the same image.jpg path. A failed directory step leaves
            // albumDir null, so this line throws and the outer catch logs it and returns null.
            file = new File(albumDir.toString() + "/" + "image.jpg");
            return file;
        }
        catch (Throwable t)
        {
            AppCore.getInstance().log(2,"newusersignup CreateImageFile", t);
        }
        return null;
    }

}
