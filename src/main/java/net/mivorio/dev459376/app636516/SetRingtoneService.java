/*
 * Handles one intent at a time on the IntentService worker thread, first reading the item, asset
 * folder and sound type from extras. It then picks the public sounds folder for that type and
 * streams the asset or local file into it. Next it inserts a media store row with the matching
 * flag and sets that row's uri as the type's default. The result action starts as ERROR and
 * changes to RINGTONE_SET only after the default is set, so an IOException or runtime failure at
 * any step broadcasts ERROR.
 */
package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled or local episode file as the ringtone, notification or alarm sound: copies it to
 * the shared sounds folder, adds it to the media store and makes it the default of its type.
 * Broadcasts RINGTONE_SET, or ERROR when that can't be done.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and broadcast action used here, e.g. PREFIX + "AUDIO_ITEM" for the
     * item and PREFIX + "ERROR" for the failure broadcast.
     */
    private static final String PREFIX = "net.mivorio.dev459376.app636516.SetRingtoneService.";

    public SetRingtoneService() {
        // The name is given to the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives null, so the read of item.uri below throws a NullPointerException,
        // which the RuntimeException catch turns into ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            // Any type other than alarm or notification, including unknown values, falls through
            // to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment of item.uri is kept, e.g. "eps/show.mp3" becomes
            // "show.mp3" in the chosen folder; an existing file of that name is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
            // The mkdirs result is ignored; if the folder can't be made, opening the output stream
            // throws an IOException and the service reports ERROR.
            file.getParentFile().mkdirs();
            // An asset is opened under the folder when one is given, e.g. folder "audio" and uri
            // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri alone. Any other
            // item's uri is read as a file path.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at end of stream; each pass writes just the n bytes
                // actually read.
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Exactly one of the three flags is true, the one matching type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        // For a broadcast, every category on the intent must be listed in a receiver's filter, so
        // receivers of these actions must declare the default category.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }
}
