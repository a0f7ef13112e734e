package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.widget.DatePicker;

import com.garrotix.R;

import app.database.EntryStore;
import app.database.LogEntry;
import app.ui.GlucoseChartView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * The graphboard draws today's readings with their insulin and carbs, and jumps to another day.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphboardActivityTest {

    @Test
    public void drawsTheDayAndJumpsToAnother() throws Exception {
        StatisticsActivityTest.startDiary(RuntimeEnvironment.getApplication());
        log(0, 6.8f, 4.5f, 45f);
        log(4, 11.3f, 0f, 0f);
        GraphboardActivity board = Robolectric.buildActivity(GraphboardActivity.class).setup().get();
        GlucoseChartView graph = board.graphFragment.graphView;
        String today = draw(graph);
        assertTrue(today, today.contains("6.8\n") && today.contains("4.5\n"));

        shadowOf(board).clickMenuItem(R.id.action_jump_to_date);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -4);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(graph.getTime() + 60000L);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
        assertTrue(draw(graph).contains("11.3\n"));
    }

    /** Draws the graph and returns the texts it drew, one a line. */
    private static String draw(GlucoseChartView graph) {
        Canvas canvas = new Canvas();
        ShadowCanvas drawn = shadowOf(canvas);
        drawn.setWidth(graph.getWidth());
        drawn.setHeight(graph.getHeight());
        graph.draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.append(drawn.getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }

    private static void log(int daysAgo, float glucose, float bolus, float carbs) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -daysAgo);
        time.add(Calendar.HOUR_OF_DAY, -2);
        LogEntry entry = new LogEntry();
        entry.timestamp = time.getTimeInMillis();
        entry.glucose = glucose;
        entry.bolus = bolus;
        entry.carbohydrates = carbs;
        EntryStore.getInstance(RuntimeEnvironment.getApplication()).saveEntry(entry);
    }
}
