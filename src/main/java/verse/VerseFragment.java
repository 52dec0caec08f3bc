/*
 * Builds a padded TextView inside a ScrollView for one verse, with the text and size taken from
 * the fragment arguments, so the page survives being recreated from those arguments.
 */
package verse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the slide view: a single verse line, scrollable when it is long.
 */
public class VerseFragment extends Fragment {
    /**
     * The framework recreates fragments through this empty constructor and then restores the
     * arguments the other constructor set.
     */
    public VerseFragment() {
    }

    public VerseFragment(String line, int textSize, String volume) {
        Bundle args = new Bundle();
        args.putString("line", line);
        args.putInt("textSize", textSize);
        args.putString("volume", volume);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments give an empty line at size 22.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String volume = args.getString("volume");
        String line = args.getString("line", "");
        TextView text = new TextView(requireContext());
        // 16 dp converted to pixels, so a density of 2 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(args.getInt("textSize", 22));
        // Without a volume the line shows alone; with one, the volume comes first, separated by a
        // space.
        text.setText(volume == null ? line.trim() : volume + " " + line.trim());
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(text);
        return scroll;
    }
}
