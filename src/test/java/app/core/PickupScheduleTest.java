package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Pair;
import model.PlanError;
import org.json.JSONObject;
import org.junit.Test;

/** The Pick Up Calls schedule rules: the editor's checks, what the phone accepts, numbers, the phone's state records. */
public class PickupScheduleTest {
    private static final List<String> WEEKDAYS = Arrays.asList("a", "a", "a", "a", "a", null, null);

    private static Plan plan(String id, String name, int... bounds) {
        List<Pair<Integer, Integer>> win = new ArrayList<>();
        for (int i = 0; i < bounds.length; i += 2) win.add(new Pair<>(bounds[i], bounds[i + 1]));
        return new Plan(id, name, win);
    }

    private static String error(Plan... plans) {
        PlanError e = PickupSchedule.validatePlans(Arrays.asList(plans));
        return e == null ? null : e.planIndex + "," + e.windowIndex + "," + e.field + "," + e.message;
    }

    private static String check(List<String> days, Plan... plans) {
        return PickupSchedule.validateSchedule(new Schedule(true, Arrays.asList(plans), days));
    }

    @Test
    public void editorChecksPointAtTheFirstBadPlanAndTime() {
        Plan work = plan("a", "Work", 480, 1020);
        assertNull(PickupSchedule.validatePlans(PickupSchedule.INSTANCE.getDEFAULT_SCHEDULE().plans));
        assertEquals("0,-1,name,Name this schedule", error(plan("a", "\u0007 \n", 480, 600)));
        assertEquals("0,-1,name,Name this schedule", error(plan("a", "x".repeat(25), 480, 600)));
        assertEquals("1,-1,add,Add at least one time", error(work, plan("b", "Night")));
        assertEquals("1,1,to,End must be after start", error(work, plan("b", "Night", 0, 60, 600, 600)));
        // The overlap is reported at the later window's place in the list as the user wrote it.
        assertEquals("0,2,from,Times overlap", error(plan("a", "Day", 720, 800, 480, 600, 590, 700)));
        // Touching windows are no overlap, and count as one window towards the limit of 4.
        assertNull(error(plan("a", "Day", 480, 600, 600, 720)));
        assertNull(error(plan("a", "Day", 0, 60, 60, 120, 200, 300, 400, 500, 600, 700)));
        assertEquals("0,4,from,Up to 4 times a day", error(plan("a", "Day", 0, 60, 100, 120, 200, 300, 400, 500, 600, 700)));
        // Names clash after cleaning and ignoring case; the later plan is blamed.
        assertEquals("1,-1,name,Another schedule has this name", error(work, plan("b", " work\t", 0, 60)));

        assertEquals("Night shift", PickupSchedule.cleanName(24, " Night\u0000 shift\n"));
        assertNull(PickupSchedule.cleanName(5, "Sixsix"));
        assertEquals(Arrays.asList(new Pair<>(480, 720), new Pair<>(800, 900)),
                PickupSchedule.mergeWindows(plan("a", "x", 600, 720, 800, 900, 480, 600).windows));
    }

    @Test
    public void scheduleIsCheckedAsThePhoneWillCheckIt() {
        Plan work = plan("a", "Work", 480, 1020);
        assertNull(PickupSchedule.validateSchedule(PickupSchedule.INSTANCE.getDEFAULT_SCHEDULE()));
        assertNull(check(WEEKDAYS, work, plan("b", "Whole day", 0, 1440)));
        assertEquals("plans", check(WEEKDAYS));
        Plan[] nine = new Plan[9];
        for (int i = 0; i < 9; i++) nine[i] = plan("p" + i, "Plan " + i, 0, 60);
        assertEquals("plans", check(WEEKDAYS, nine));
        assertEquals("days", check(WEEKDAYS.subList(0, 6), work));
        assertEquals("id", check(WEEKDAYS, work, plan("a", "Other", 0, 60)));
        assertEquals("name", check(WEEKDAYS, work, plan("b", "WORK", 0, 60)));
        assertEquals("plan", check(Arrays.asList("A", null, null, null, null, null, null), plan("A", "Work", 0, 60)));
        assertEquals("plan", check(WEEKDAYS, plan("a", " Work", 0, 60)));
        assertEquals("win", check(WEEKDAYS, plan("a", "Work")));
        assertEquals("win", check(WEEKDAYS, plan("a", "Work", 0, 60, 100, 160, 200, 260, 300, 360, 400, 460)));
        // The phone takes windows sorted, apart and within the day: the editor's touching ones must be merged first.
        assertEquals("order", check(WEEKDAYS, plan("a", "Work", 480, 600, 600, 700)));
        assertEquals("order", check(WEEKDAYS, plan("a", "Work", 600, 700, 480, 500)));
        assertEquals("order", check(WEEKDAYS, plan("a", "Work", 480, 1441)));
        assertEquals("order", check(WEEKDAYS, plan("a", "Work", -1, 60)));
        assertEquals("order", check(WEEKDAYS, plan("a", "Work", 60, 60)));
        assertEquals("day", check(Arrays.asList("a", "b", null, null, null, null, null), work));
    }

    @Test
    public void timesReadAsTheEditorAndStatusShowThem() {
        PickupSchedule p = PickupSchedule.INSTANCE;
        // A new time starts an hour after the latest end, within the day; the first one is 9 to 5.
        assertEquals(new Pair<>(540, 1020), p.suggestWindow(Collections.emptyList()));
        assertEquals(new Pair<>(1080, 1140), p.suggestWindow(Arrays.asList(new Pair<>(480, 1020), new Pair<>(60, 120))));
        assertEquals(new Pair<>(1380, 1440), p.suggestWindow(Arrays.asList(new Pair<>(1300, 1400))));
        long monday = 1704067200000L; // 2024-01-01 00:00 UTC, a Monday
        java.time.ZoneId utc = java.time.ZoneId.of("UTC");
        assertEquals("5:30 PM", p.formatUntil(monday + 63_000_000L, monday + 36_000_000L, utc));
        assertEquals("Tue 9:00 AM", p.formatUntil(monday + 118_800_000L, monday + 36_000_000L, utc));
    }

    @Test
    public void onlyCallableUsNumbersAreTaken() {
        assertEquals("2125550100", PickupSchedule.parseNumber("(212) 555-0100"));
        assertEquals("2125550100", PickupSchedule.parseNumber("+1 212 555 0100"));
        assertNull(PickupSchedule.parseNumber("112-555-0100"));
        assertNull(PickupSchedule.parseNumber("212-055-0100"));
        assertNull(PickupSchedule.parseNumber("212 555 010"));
        assertNull(PickupSchedule.parseNumber("2-212-555-0100"));
        assertNull(PickupSchedule.parseNumber("911"));
        assertNull(PickupSchedule.parseNumber(null));
        // The phone's own number is only cut to 10 digits, not checked.
        assertEquals("1125550100", PickupSchedule.toTenDigits("1-112-555-0100"));
        assertNull(PickupSchedule.toTenDigits("555-0100"));
    }

    @Test
    public void phoneStateComesFromItsNewestValidRecord() throws Exception {
        String sched = "sched:{on:true,plans:[{id:'a',name:'Weekdays',win:[[480,1020]]}],days:['a','a','a','a','a',null,null]}";
        String setup = "setup:{bid:'B1',name:'Pixel',num:'2125550100',orig:'none',carrier:{st:'supported',name:'Acme'}}";
        List<DecRecord> recs = new ArrayList<>(Arrays.asList(
                pku("m1", "p", 10, "{v:1,rev:2,tz:'UTC',fwd:'on',by:'sched',want:true," + sched + "," + setup + "}"),
                // Ignored: a newer record that fails its checks, one not from the phone, a lower revision.
                pku("m2", "p", 20, "{v:1,rev:5,tz:'UTC',fwd:'bogus',by:'sched'," + sched + "}"),
                pku("m3", "p", 21, "{v:1,rev:5,tz:'UTC',fwd:'on',by:'hand'," + sched.replace("[[480,1020]]", "[[480,600],[600,700]]") + "}"),
                pku("m4", "p", 22, "{v:1,rev:6,tz:'UTC',fwd:'on',by:'hand'," + sched + "," + setup.replace("2125550100", "1125550100") + "}"),
                pku("m5", "v1", 23, "{v:1,rev:7,tz:'UTC',fwd:'on',by:'hand'," + sched + "}"),
                pku("m6", "p", 24, "{v:1,rev:1,tz:'UTC',fwd:'off',by:'hand'," + sched + "," + setup + "}")));
        Snapshot s = PickupSchedule.INSTANCE.parseState(new ArrayList<>(recs));
        assertEquals(2L, s.rev);
        assertEquals("Pixel", s.setup.name);
        assertEquals("B1|2125550100", PickupSchedule.INSTANCE.stateKey(s));

        // A first revision without setup is a reset and always wins.
        recs.add(pku("m7", "p", 30, "{v:1,rev:1,tz:'UTC',fwd:'off',by:'none',setup:null," + sched + "}"));
        Snapshot reset = PickupSchedule.INSTANCE.parseState(new ArrayList<>(recs));
        assertEquals(1L, reset.rev);
        assertNull(reset.setup);
        assertNull(PickupSchedule.INSTANCE.stateKey(reset));
        assertNull(PickupSchedule.INSTANCE.parseState(new ArrayList<>(Collections.singletonList(recs.get(1)))));
    }

    private static DecRecord pku(String id, String by, long at, String json) throws Exception {
        return new DecRecord(id, "pku", 1, at, by, at, 0, new JSONObject(json));
    }
}
