/*
 * Static helpers used across the app: a Gson instance with a fixed date pattern, recursive
 * typeface setting, string trimming, SMB file and authentication construction, and date
 * formatting. A temp-bitmap cache lives in one folder under the app's files directory, which
 * createTempFile writes, getTempFlie resolves and deleteTempFile empties. It also shows or hides
 * the keyboard, switches fullscreen, converts drawables and dip values, and returns random
 * numbers. Two date-formatting methods are instance methods and need an object.
 */
package com.calvinix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public  class CommonFunctions {

    /**
     * Subfolder name shared by createTempFile, getTempFlie and deleteTempFile, so all three work
     * on the same directory.
     */
    private static String folder_name	= "temp";
    private static final String DATE_FORMATT = "dd-mm-yyyy";
    /**
     * @return typecaseted GSON object.
     */
    public static Gson getGsonObject(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every Date that this Gson writes or reads uses this month/day/two-digit-year, 12-hour
        // pattern with an AM/PM marker.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        Gson gson = gsonBuilder.create();
        return gson;
    }

    /**
     * Walks the hierarchy depth-first, so TextViews nested at any depth get the typeface,
     * including subclasses such as Button because of the instanceof check.
     */
    public static void setViewGroupTypeface(final ViewGroup group, final Typeface typeface){
        final int childCounts = group.getChildCount();
        for(int k=0;k<childCounts;k++){
            final View child = group.getChildAt(k);
            if(child != null && child instanceof TextView){
                setTextViewTypeface((TextView)child,typeface);
            }
            else if(child != null && child instanceof ViewGroup){
                setViewGroupTypeface((ViewGroup)child,typeface);
            }
        }
    }

    public static String replaceString(String content,String replaceWhat){
        return replaceString(content, replaceWhat, "");
    }

    public static String replaceString(String content,String replaceWhat,String replaceWith){
        return replaceString(content, replaceWhat, replaceWith, false);
    }

    /**
     * With remove_last, one trailing character is dropped first if it equals the first character
     * of replaceWhat. For example, "a,b," with "," becomes "a,b" and then "ab". An empty content
     * or replaceWhat throws StringIndexOutOfBoundsException on this path.
     */
    public static String replaceString(String content,String replaceWhat,String replaceWith, boolean remove_last){
        if(remove_last){
            if(content.charAt(content.length() -1)== replaceWhat.charAt(0))
            {
                content = content.substring(0, content.length()-1);
            }
        }

        // When nothing matches, the input string itself is returned.
        if(content.contains(replaceWhat))
            return content.replace(replaceWhat, replaceWith);
        else
            return content;
    }

    public static void setTextViewTypeface(TextView tv,Typeface typeface){
        tv.setTypeface(typeface);
    }

    /**
     * @return returns NtlmPasswordAuthentication object with null parameter.
     */
    public static NtlmPasswordAuthentication getNtlmPasswordAuthenticationObject(){
        // Passes null for domain, user name and password.
        return new NtlmPasswordAuthentication(null, null, null);
    }

    /**
     * @param smbPath path of smb file.
     * @param ntmlAuthentication object of NtlmPasswordAuthentication
     * @return returns object of SmbFile with given parameters.
     * @throws MalformedURLException
     */
    public static SmbFile getSmbFileObject(String smbPath,NtlmPasswordAuthentication ntmlAuthentication) throws MalformedURLException{
        return new SmbFile(smbPath, ntmlAuthentication);
    }

    /**
     * @param entity_date time in seconds
     * @return Date format into readable form.
     */
    public static String getDateTaken(long entity_date) {
        Calendar calendar = Calendar.getInstance();
        // The input is in seconds, so it is scaled to milliseconds; 1500 becomes 1500000 ms. The
        // result is Date.toString() in the device's default time zone.
        calendar.setTimeInMillis(entity_date *1000);
        Date d = calendar.getTime();
        return  String.valueOf(d);
    }

    public static File createTempFile(Context context,String title,Bitmap bitmap){

        // Only titles that contain a slash, such as URLs, are reduced to their last segment with
        // every character outside letters, digits, '_' and '-' removed. "x/a b.png" becomes
        // "abpng" plus a timestamp. Other titles are used unchanged.
        if(title.contains("/")){
            String[] strings = title.split("/");

            title = strings[strings.length - 1].replaceAll("[^a-zA-Z0-9_-]", "");

            // "hh" is the 12-hour field, so times twelve hours apart produce the same suffix.
            SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyhhmmss");
            String format = s.format(new Date());

            title = title + format;
        }
        File filesDirs = new File(context.getFilesDir(), folder_name);

        if(!filesDirs.exists()){
            // mkdir creates only this single level, relying on the files directory already
            // existing.
            filesDirs.mkdir();
        }
        File imageFile = new File(filesDirs, title+".jpg");

        if(imageFile.exists()){
            // An existing file with the same name is replaced rather than appended to.
            imageFile.delete();
        }

        try {
            OutputStream fOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch(Exception e) {
            // Write failures are only logged, and the File is still returned, so it may be missing
            // or incomplete.
            Log.e("createTempFile", "Error writing bitmap", e);
        }

        return imageFile;
    }

    public static void deleteTempFile(Context context) {
        File imageFile = new File(context.getFilesDir(), folder_name);

        if(imageFile.exists()){

            File[] listFiles = imageFile.listFiles();

            // Only direct children are deleted. The folder itself remains.
            for (File file : listFiles) {
                file.delete();
            }
        }
    }

    public static File getTempFlie(Context context, String title){
        File filesDirs = new File(context.getFilesDir(), folder_name);

        // Existence is not checked, and createTempFile appends ".jpg", so callers must include
        // that extension in title.
        File flie = new File(filesDirs, title);

        return flie;
    }

    public static void hideKeyboard(final View view, final boolean hide)
    {
        // Posting defers the work to the view's UI-thread queue until after the current message,
        // so focus and window-token calls run once the view is attached.
        view.post(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    InputMethodManager imm =
                            (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (hide)
                    {
                        view.clearFocus();
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } else
                    {
                        view.setFocusable(true);
                        view.requestFocus();
                        imm.showSoftInput(view, 0);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Function used to make a fullscreen Window, hiding the NotificationBar
     *
     * @param enableWindowFullscreen
     * @param mActivity the activity whose window is changed
     */
    public static void windowFullscreen(boolean enableWindowFullscreen, FragmentActivity mActivity){
        // The two flags are always set opposite to each other so the window never carries both.
        if(enableWindowFullscreen)
        {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public static String filterString(String filter){

        try {
            // Extracts the user segment after the feed prefix: ".../api/user/someuser/albumid/1"
            // yields "someuser". If nothing follows the prefix, the input is returned unchanged.
            if(filter.contains("https://picasaweb.google.com/data/feed/api/user/")){
                String[] string =  filter.split("https://picasaweb.google.com/data/feed/api/user/");

                if(string.length > 1)
                    filter =  string[1].split("/")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filter;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {

            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Returns the drawable's own bitmap instead of drawing into a new one.
            return bitmapDrawable.getBitmap();

        }

        // Drawables without an intrinsic size report -1, and createBitmap throws for a
        // non-positive width or height.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static int convertDipToPixels(Context context, float dip)
    {
        final float SCALE = context.getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5, 10 dip gives 15 px and 3 dip gives 4.5, which
        // becomes 4.
        return (int) (dip * SCALE);
    }

    /**
     * Expects millisecond precision and a literal 'Z', read as UTC. The output uses the default
     * time zone, so the day can differ from the UTC date. A parse failure leaves "Unknown".
     */
    public String getDateFromUTC(String todayUpdate){
        String convertedDate="Unknown";
        try {
            // create SimpleDateFormat object with source string date format
            SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            // parse the string into Date object
            sdfSource.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdfSource.parse(todayUpdate);

            // create SimpleDateFormat object with desired date format
            SimpleDateFormat sdfDestination = new SimpleDateFormat("dd-MM-yyyy");

            // format the date into the desired format
            convertedDate = sdfDestination.format(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return convertedDate;
    }

    public String getDateStringFromDateObject(Date dateObject){
        String convertedDate = "";
        try {
            // create SimpleDateFormat object with desired date format
            SimpleDateFormat sdfDestination = new SimpleDateFormat("dd-MM-yyyy");

            // format the date into the desired format
            convertedDate = sdfDestination.format(dateObject);
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        // Any formatting exception yields an empty string.
        return convertedDate;
    }

    /**
     * this method will return a random Integer between minmum & maximum
     * @param min
     * @param max
     * @return
     */
    public static int randInt(int min, int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        // With min 3 and max 5, nextInt(3) gives 0 to 2, so the result is 3 to 5. If max is less
        // than min, the bound is not positive and nextInt throws IllegalArgumentException.
        return randomNum;
    }
}
