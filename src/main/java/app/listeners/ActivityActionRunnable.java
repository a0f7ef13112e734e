/*
 * Runs one fixed report action on the activity held in holder.target, which is cast to
 * SendByEmailActivity, and passes text to ReportUtils. When enabled is true the text goes to
 * printHtml, otherwise to renderHtmlToImage, and caseIndex only decides the boolean third
 * argument. All four fields are final and set in the constructor, so every run of one instance
 * repeats the same call.
 */
package app.listeners;

import com.garrotix.activities.SendByEmailActivity;

import runnables.ReportGenerator;
import app.sync.ReportUtils;

public final class ActivityActionRunnable implements Runnable {
    /**
     * True selects printHtml and false selects renderHtmlToImage, in every case.
     */
    public final boolean enabled;
    public final ReportGenerator holder;
    public final String text;
    /**
     * Case selector: 0, 1 and 2 pass true as the third argument; 3, 4 and every other value,
     * negatives included, pass false.
     */
    public final int caseIndex;

    /**
     * The fourth parameter becomes caseIndex; holder is stored here and not read until run.
     */
    public ActivityActionRunnable(ReportGenerator holder, boolean enabled,
            String text, int casef) {
        caseIndex = casef;
        this.holder = holder;
        this.enabled = enabled;
        this.text = text;
    }

    @Override
    public void run() {
        // holder.target is read at run time, not at construction, and a target that is not a
        // SendByEmailActivity throws ClassCastException at the cast.
        switch (caseIndex) {
            case 0:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                break;
            case 1:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                break;
            case 2:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, true);
                break;
            // From case 3 on the third argument is false; otherwise the branches are the same as
            // in cases 0 to 2.
            case 3:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                break;
            case 4:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                break;
            // Any unlisted index, such as 5 or -1, behaves exactly like cases 3 and 4.
            default:
                if (enabled)
                    ReportUtils
                            .printHtml(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                else
                    ReportUtils
                            .renderHtmlToImage(
                                    (SendByEmailActivity) (holder.target),
                                    text, false);
                break;
        }
    }
}
