/*
 * Validates a pickup schedule, sends it through a SyncSession and reports the result on the main
 * handler. run checks the plans, builds cleaned copies with names cut to 24 characters and merged
 * windows, and validates the whole schedule. On success it sends a "sched" request with plans,
 * days and base as JSON and posts the send result with ChangeNotifyTask; otherwise it posts the
 * validation error with CallbackRunner.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import model.PlanError;

public final class SchedulePoster implements Runnable {
    public final List plans;
    public final List days;
    public final SyncSession owner;
    public final long base;
    public final Function1 done;

    /**
     * The callback arrives as a DispatchFunction and is kept as a Function1; run casts it back
     * before posting.
     */
    public SchedulePoster(List plans, List days, SyncSession owner, long base, DispatchFunction done) {
        this.plans = plans;
        this.days = days;
        this.owner = owner;
        this.base = base;
        this.done = done;
    }

    public final void run() {
        List planList = this.plans;
        List dayList = this.days;
        SyncSession session = this.owner;
        Function1 callback = this.done;
        PlanError check = PickupSchedule.validatePlans(planList);
        String error;
        if (check != null) {
            // Only the plan check supplies a message, so when the plans pass but validateSchedule
            // fails, the callback receives a null error.
            error = check.message;
        } else {
            error = null;
        }
        Schedule schedule = null;
        // Names are cleaned and touching windows joined, as validateSchedule wants them, and the
        // sent schedule does not share the caller's plan objects.
        if (error == null && PickupSchedule.validatePlans(planList) == null) {
            List cleaned = new ArrayList(planList.size());
            for (Object next : planList) {
                Plan plan = (Plan) next;
                String name = PickupSchedule.cleanName(24, plan.name);
                cleaned.add(new Plan(plan.planId, name, PickupSchedule.mergeWindows(plan.windows)));
            }
            Schedule candidate = new Schedule(false, cleaned, dayList);
            if (PickupSchedule.validateSchedule(candidate) == null) {
                schedule = candidate;
            }
        }
        if (schedule == null) {
            // Both outcomes are posted to the main handler, so the callback always runs there, not
            // on the thread running this task.
            ViewerHub.mainHandler.post(new CallbackRunner((DispatchFunction) callback, error, 6));
            return;
        }
        JSONObject payload;
        try {
            payload = new JSONObject()
                    .put("plans", PickupSchedule.plansToJson(schedule.plans))
                    .put("days", PickupSchedule.daysToJson(schedule.days))
                    .put("base", base);
        } catch (JSONException e) {
            // JSONException is wrapped as unchecked so run can keep the Runnable signature.
            throw new RuntimeException(e);
        }
        boolean ok = session.sendPickupRequest("sched", payload, false);
        ViewerHub.mainHandler.post(new ChangeNotifyTask((DispatchFunction) callback, ok, session));
    }
}
