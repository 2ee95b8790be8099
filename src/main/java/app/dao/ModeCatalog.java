/*
 * Builds a fixed catalog of 100 numbered mode entries as ListValueItem choices. Each label is made
 * from ResourceIds4 string resources, resolved through the given Context. createItems assembles
 * the entries in id order from 1 to 100, mostly through buildItem, which puts the id, a title and
 * a comma-joined run of colour strings into one label. findItemById rebuilds that same list on
 * every call and scans it for a matching value. Labels are resolved when the list is built, so a
 * list a caller keeps holds the strings of the resources in force at that moment.
 */
package app.dao;

import android.content.Context;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Declared abstract and holding only static methods, so callers use it without an instance.
 */
public abstract class ModeCatalog {

    /**
     * The label is the id, a space, the title, a space, then the colours joined by commas with no
     * spaces between them. Example: id 3, title T and colours A, B give "3 T A,B"; a single colour
     * A gives "3 T A".
     */
    private static ListValueItem buildItem(Context context, int id, String title, String... colors) {
        String colorSummary = "";
        // Colours are joined in the order passed, so the same colours in a different order give a
        // different label, as in ids 55 to 60.
        for (String color : colors) {
            // The join tests for an empty summary rather than for the first position, so an empty
            // leading colour string adds no comma before the next colour.
            if (colorSummary.isEmpty()) {
                colorSummary = color;
            } else {
                colorSummary = colorSummary + "," + color;
            }
        }
        // The id is passed as the first ListValueItem argument and is also repeated at the start
        // of the label text.
        return new ListValueItem(id, id + " " + title + " " + colorSummary);
    }

    /**
     * Linear search over a freshly built list. Every call resolves all the strings of createItems
     * again, so one lookup costs as much as building the whole catalog.
     */
    public static ListValueItem findItemById(int id, Context context) {
        Iterator iterator = createItems(context).iterator();
        while (iterator.hasNext()) {
            ListValueItem item = (ListValueItem) iterator.next();
            // The match is on the value field, not on the label's leading number, and the first
            // matching entry wins.
            if (item.value == id) {
                return item;
            }
        }
        // Reached when no entry matches, so callers must handle a null result.
        return null;
    }

    /**
     * Entries are added in ascending id order from 1 to 100 with no gaps, so while this order is
     * kept, list position i holds id i+1. Entries come in runs that share one title resource, and
     * each run's resource name carries the id range it covers. The returned list is a new
     * ArrayList on each call, so changing it does not affect later calls.
     */
    public static ArrayList createItems(Context context) {
        ArrayList list = new ArrayList();
        // Ids 1 and 2 bypass buildItem. Their labels are only the id, one space and the title,
        // with no colour part and no trailing space.
        list.add(new ListValueItem(1, "1 " + context.getString(ResourceIds4.mode1Title)));
        list.add(new ListValueItem(2, "2 " + context.getString(ResourceIds4.mode2Title)));
        // Ids 3 to 8 pair neighbouring colours in the order first, second, third, fourth, fifth,
        // seventh, and id 8 wraps from seventh back to first. sixthColor does not appear in this
        // run.
        list.add(buildItem(context, 3, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 4, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 5, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 6, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 7, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 8, context.getString(ResourceIds4.modes3To8Title), context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.firstColor)));
        // Ids 9 to 15 take one colour each, in the order first, second, fourth, third, sixth,
        // fifth, seventh. The single-colour tails of the 23–31 and 32–43 runs repeat this order,
        // and the 68–75 and 76–83 runs repeat it but stop before seventh.
        list.add(buildItem(context, 9, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.firstColor)));
        list.add(buildItem(context, 10, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 11, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 12, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 13, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 14, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 15, context.getString(ResourceIds4.modes9To15Title), context.getString(ResourceIds4.seventhColor)));
        // Id 16 lists three colours, first to third. Ids 17 to 22 then pair neighbouring colours
        // from first-second up to sixth-seventh.
        list.add(buildItem(context, 16, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 17, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 18, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 19, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 20, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 21, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 22, context.getString(ResourceIds4.modes16To22Title), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        // Ids 23 and 24 open the run with modes91To94Title and alternateColor in the colour slot
        // instead of a numbered colour, and the 32, 68 and 76 runs open the same way. buildItem
        // treats every string alike, so these labels still read id, title, then that string.
        list.add(buildItem(context, 23, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes91To94Title)));
        list.add(buildItem(context, 24, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.alternateColor)));
        list.add(buildItem(context, 25, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.firstColor)));
        list.add(buildItem(context, 26, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 27, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 28, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 29, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 30, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 31, context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 32, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.modes91To94Title)));
        list.add(buildItem(context, 33, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.alternateColor)));
        // Ids 34 to 36 carry the colour pairs first-second, first-third and second-third before
        // the run switches to single colours at 37.
        list.add(buildItem(context, 34, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 35, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 36, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 37, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.firstColor)));
        list.add(buildItem(context, 38, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 39, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 40, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 41, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 42, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 43, context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.seventhColor)));
        // Ids 44 to 49 pair neighbouring colours as ids 17 to 22 do. Ids 50 to 53 then list four
        // colours each, in the orders written, and each order is kept in the label.
        list.add(buildItem(context, 44, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 45, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 46, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 47, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 48, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 49, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 50, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 51, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 52, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 53, context.getString(ResourceIds4.modes44To53Title), context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.secondColor)));
        // Id 54 lists all seven colours in order. Ids 55 to 60 each swap firstColor with the
        // colour at positions 2 to 7 in turn; for example, id 57 starts with fourthColor and has
        // firstColor in fourth place.
        list.add(buildItem(context, 54, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 55, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 56, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 57, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 58, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 59, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 60, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.firstColor)));
        // Ids 61 to 66 pair neighbouring colours from first-second to sixth-seventh, and id 67
        // pairs extraColor with seventhColor.
        list.add(buildItem(context, 61, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 62, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 63, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 64, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 65, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 66, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 67, context.getString(ResourceIds4.modes54To67Title), context.getString(ResourceIds4.extraColor), context.getString(ResourceIds4.seventhColor)));
        // This run holds eight entries, 68 to 75, and has no seventhColor entry, unlike the 23–31
        // and 32–43 runs.
        list.add(buildItem(context, 68, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.modes91To94Title)));
        list.add(buildItem(context, 69, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.alternateColor)));
        list.add(buildItem(context, 70, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.firstColor)));
        list.add(buildItem(context, 71, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 72, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 73, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 74, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 75, context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.fifthColor)));
        // Ids 76 to 83 repeat the 68–75 colour pattern entry for entry under their own title.
        list.add(buildItem(context, 76, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.modes91To94Title)));
        list.add(buildItem(context, 77, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.alternateColor)));
        list.add(buildItem(context, 78, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.firstColor)));
        list.add(buildItem(context, 79, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.secondColor)));
        list.add(buildItem(context, 80, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.fourthColor)));
        list.add(buildItem(context, 81, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 82, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 83, context.getString(ResourceIds4.modes76To83Title), context.getString(ResourceIds4.fifthColor)));
        // In ids 84 to 90, the title slot holds a colour string, first to seventh in turn. The
        // colour slots hold the same four titles each time: modes23To31Title, modes32To43Title,
        // comboThirdTitle and comboFourthTitle. Example: id 84 reads "84 ", then the firstColor
        // text, a space, and those four strings joined by commas.
        list.add(buildItem(context, 84, context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 85, context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 86, context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 87, context.getString(ResourceIds4.fourthColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 88, context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 89, context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        list.add(buildItem(context, 90, context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.comboThirdTitle), context.getString(ResourceIds4.comboFourthTitle)));
        // Ids 91 to 94 use modes91To94Title as the title and other run titles as the colour part.
        // Ids 91 to 93 take two titles each, stepping through the 23, 32, 68 and 76 runs; id 94
        // takes all four.
        list.add(buildItem(context, 91, context.getString(ResourceIds4.modes91To94Title), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title)));
        list.add(buildItem(context, 92, context.getString(ResourceIds4.modes91To94Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.modes68To75Title)));
        list.add(buildItem(context, 93, context.getString(ResourceIds4.modes91To94Title), context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.modes76To83Title)));
        list.add(buildItem(context, 94, context.getString(ResourceIds4.modes91To94Title), context.getString(ResourceIds4.modes23To31Title), context.getString(ResourceIds4.modes32To43Title), context.getString(ResourceIds4.modes68To75Title), context.getString(ResourceIds4.modes76To83Title)));
        // Ids 95 to 100 each list three colours, except 96, which lists six. Id 100 ends the list
        // and uses extraColor, which appears elsewhere only in id 67.
        list.add(buildItem(context, 95, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor)));
        list.add(buildItem(context, 96, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.firstColor), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 97, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.secondColor), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fifthColor)));
        list.add(buildItem(context, 98, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.thirdColor), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor)));
        list.add(buildItem(context, 99, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.fifthColor), context.getString(ResourceIds4.sixthColor), context.getString(ResourceIds4.seventhColor)));
        list.add(buildItem(context, 100, context.getString(ResourceIds4.modes95To100Title), context.getString(ResourceIds4.seventhColor), context.getString(ResourceIds4.extraColor), context.getString(ResourceIds4.firstColor)));
        return list;
    }
}
