package app.bible;

import com.mineto.ace.kjv.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class LabelUtils {

  /**
   * Example: 0 percent gives white (255) and 100 percent gives black (0); integer division rounds
   * down.
   */
  public static int invertedGrayFromPercent(int percent) {
    int gray = 255 - (percent * 255 / 100);
    return Color.rgb(gray, gray, gray);
  }

  /**
   * Example: 50 percent gives 127; values outside 0 to 100 fall outside the color range.
   */
  public static int grayFromPercent(int percent) {
    int gray = (percent * 255 / 100);
    return Color.rgb(gray, gray, gray);
  }

  /**
   * Reads non-empty lines of an asset; on any read error it returns whatever lines were read so
   * far.
   */
  public static List<String> readAssetLines(Context context, String fileName, String encoding) {
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    BufferedReader reader = null;

    List<String> lines = new ArrayList<>();

    try {
      // Open the input stream for the specified file
      inputStream = context.getAssets().open(fileName);

      // Create an InputStreamReader with the specified encoding
      inputStreamReader = new InputStreamReader(inputStream, encoding);

      // Create a BufferedReader for reading lines
      reader = new BufferedReader(inputStreamReader, 10240);

      String line;
      // Read lines until the end of the file
      while ((line = reader.readLine()) != null) {
        // Blank lines are dropped, so list indexes do not follow file line numbers.
        if(!line.isEmpty()) lines.add(line);
      }

    } catch (Exception e) {
      // Handle the exception
      e.printStackTrace();

    } finally {
      // Close the resources in the finally block to ensure they are always closed; close failures are ignored
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
      }
      try {
        if (inputStreamReader != null) {
          inputStreamReader.close();
        }
      } catch (Exception e) {
      }
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e) {
      }
    }

    return lines;
  }

  /**
   * booknum is 1-based over the Old Testament names followed by the New Testament names. A
   * non-number or a value out of range throws.
   */
  public static String getNameByIndex(Context context, String booknum){

// Obtain a string array from resources
    ArrayList<String> nameList = new java.util.ArrayList<>();
    String[] otNames = context.getResources().getStringArray(R.array.full_ot_names);
    String[] ntNames = context.getResources().getStringArray(R.array.full_nt_names);

// Add the Old Testament names to the list
    nameList.addAll(Arrays.asList(otNames));

// Add the New Testament names to the list
    nameList.addAll(Arrays.asList(ntNames));

    return nameList.get(Integer.parseInt(booknum) - 1);
  }

  /**
   * Same order as getNameByIndex: Old Testament names first, then New Testament names.
   */
  public static List<String> getAllNames(Activity activity){
// Obtain a string array from resources
    ArrayList<String> nameList = new java.util.ArrayList<>();
    Collections.addAll(nameList, activity.getResources().getStringArray(R.array.full_ot_names));
    Collections.addAll(nameList, activity.getResources().getStringArray(R.array.full_nt_names));

    return nameList;
  }
}
