package app.tunnel;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class PermissionDenialHandler {

  public abstract void onPermissionDenied();

  /**
   * Logs all denied permission names on one line, then shows a generic toast.
   */
  public void showDenied(Context ctx, ArrayList<String> denied) {
    StringBuilder b = new StringBuilder();
    b.append("Denied:");
    for (String p : denied) { b.append(" ").append(p); }
    Log.d("Permissions", b.toString());
    Toast.makeText(ctx, "Permission Denied.", Toast.LENGTH_SHORT).show();
  }

}
