/*
 * Prints the tabs of a fresh launch, the current tab in brackets, then each row of the open tab's
 * list with a star mark and its description.
 */
package com.meldavik.monalisa_mobile;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The launcher (README): a fresh install started as Android starts it, with the feed stub serving
 * stubs/feed/channel.json; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.serveFeed(new String(Files.readAllBytes(Paths.get("stubs/feed/channel.json")), StandardCharsets.UTF_8));
        MainActivity main = (MainActivity) Host.launch();
        Host.run(1000);

        StringBuilder screen = new StringBuilder("\n" + main.getClass().getSimpleName() + ", tabs:");
        for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
            screen.append(i == main.getCurrentPageView() ? " [" : " ").append(main.tabLayout.getTabAt(i).getText())
                    .append(i == main.getCurrentPageView() ? "]" : "");
        }
        // Indexed by page number: 0 Favorite, 1 Private, 2 Public, the same numbering
        // getCurrentPageView returns in the other tests.
        int[] lists = {R.id.listViewPanelFav, R.id.listViewPanelPrivate, R.id.listViewPanelPublic};
        ListView list = main.findViewById(lists[main.getCurrentPageView()]);
        for (int i = 0; i < list.getCount(); i++) {
            Presentation p = (Presentation) list.getAdapter().getItem(i);
            // Rows with an empty description print the word Presentation instead.
            screen.append("\n  ").append(p.getStarred() == 1 ? "* " : "  ").append(p.getTitle())
                    .append(" - ").append(p.getDesc().isEmpty() ? "Presentation" : p.getDesc());
        }
        System.out.println(screen + "\n");
    }
}
