// Part of the backend replacement (see PlanBServer): the plans. Each plan keeps the create request's settings
// as sent, plus its state; time running out, card chances, penalties and forced unlocks are settled from the
// clock on every read. Card effects: yellow adds cardYellowEffect red cards, blue removes cardBlueEffect red
// cards, green counts toward endCardNumNeed, gray (reset) clears the green progress, purple gives one more
// draw, black takes one green back; red and custom cards only count.
package backend;

import static backend.PlanBServer.fail;
import static backend.PlanBServer.num;
import static backend.PlanBServer.ok;
import static backend.PlanBServer.str;

import backend.PlanBServer.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps plans and saved templates in memory and answers the plan endpoints through api. api
 * handles the create, list, template and join paths first; for the rest it finds a plan by planId
 * or share code, settles it to the current time, and checks that the caller is its manager, player
 * or creator before the shared, player-only, unlock/relock and manager-only paths. Running time is
 * usedMs plus the span since runningSince, so pause and resume must bracket any status change that
 * stops or restarts the clock. end pauses the plan, sets its final status and clears the plan code
 * from any lock bound to it. A card plan's counts are dealt on join or restart, and pump draws one
 * card weighted by the counts remaining.
 */
class Plans {
    static final String[] COLORS = {"red", "yellow", "blue", "purple", "black", "green", "reset",
            "custom1", "custom2", "custom3", "custom4", "custom5"};
    static final String[] FIELDS = {"Red", "Yellow", "Blue", "Purple", "Black", "Green", "Reset",
            "Custom1", "Custom2", "Custom3", "Custom4", "Custom5"};
    /** The statuses in which the plan's secret (code, photo path, lock key) is given out. */
    static final java.util.Set<String> SECRET_SHOWN = java.util.Set.of("2", "3", "4", "6", "7", "8");
    static final String[] NAMES = {"红", "黄", "蓝", "紫", "黑", "绿", "灰", "", "", "", "", ""};

    static final class Plan {
        String planId, planCode, shareCode, creatorId, managerId, playerId, status = "0", secret;
        JsonObject cfg;
        long createDate, startDate, endDate;
        int planInterval, penalty, pumpNum, pumpCardNum, addPumpTime, greens, yellowEffect, blueEffect, shows;
        int[] cards = new int[12], initial = new int[12];
        long usedMs, runningSince, credited, frozenDate, unlockStart, lastUnlockStart, lastShow, forceEndAt;
        int unlocks;
        boolean frozen, showCountDown = true, showPlanTime, managerDeleted, playerDeleted, unlockPropPaid;
        String changeCardLogShowFlag = "1";
        final List<String[]> logs = new ArrayList<>();
    }

    final PlanBServer server;
    final Map<String, Plan> plans = new LinkedHashMap<>();
    final Map<String, JsonObject> templates = new LinkedHashMap<>();

    Plans(PlanBServer server) {
        this.server = server;
    }

    static String cfg(Plan plan, String name) {
        return str(plan.cfg, name);
    }

    static int cfgNum(Plan plan, String name) {
        return num(plan.cfg, name, 0);
    }

    boolean card(Plan plan) {
        return "1".equals(cfg(plan, "planType"));
    }

    boolean running(Plan plan) {
        return "1".equals(plan.status);
    }

    long used(Plan plan, long now) {
        return plan.usedMs + (plan.runningSince > 0 ? now - plan.runningSince : 0);
    }

    void pause(Plan plan, long now) {
        plan.usedMs = used(plan, now);
        plan.runningSince = 0;
    }

    void resume(Plan plan, long now) {
        if (plan.runningSince == 0) plan.runningSince = now;
    }

    void log(Plan plan, User actor, String type, String text, boolean visibleToPlayer) {
        plan.logs.add(new String[]{type, actor == null ? "系统" : actor.userName, text,
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), visibleToPlayer ? "1" : "0"});
    }

    void end(Plan plan, String status, long now) {
        pause(plan, now);
        plan.status = status;
        plan.endDate = now;
        for (PlanBServer.Lock lock : server.locks.values()) {
            if (plan.planCode.equals(lock.planCode)) lock.planCode = null;
        }
    }

    /** Brings a plan up to now: time running out, chances credited, a forced unlock that has come due. */
    void settle(Plan plan, long now) {
        if (plan.forceEndAt > 0 && now >= plan.forceEndAt && ("1".equals(plan.status) || "7".equals(plan.status))) {
            for (PlanBServer.Lock lock : server.locks.values()) {
                if (plan.planCode.equals(lock.planCode)) {
                    lock.frozenNum = 7 + server.random.nextInt(8);
                    lock.frozenStartDate = now;
                }
            }
            end(plan, "8", now);
            log(plan, null, "强制解锁", "参与者强制解锁完成", true);
            return;
        }
        if (!running(plan)) return;
        long used = used(plan, now);
        if (card(plan)) {
            long interval = Math.max(1, plan.planInterval) * 1000L;
            long chances = (used - plan.credited) / interval;
            if (chances > 0) {
                plan.credited += chances * interval;
                plan.pumpNum = "0".equals(cfg(plan, "cardAccumulateFlag")) ? Math.max(plan.pumpNum, 1)
                        : plan.pumpNum + (int) chances;
            }
        } else if ((plan.planInterval + plan.penalty) * 1000L - used <= 0) {
            end(plan, "2", now);
            log(plan, null, "结束", "计划时间已到", true);
        }
    }

    boolean vip(User user) {
        return server.vipDays(user) > 0;
    }

    JsonObject json(Plan plan, User requester, long now) {
        JsonObject json = plan.cfg.deepCopy();
        User manager = server.users.get(plan.managerId);
        User player = server.users.get(plan.playerId);
        json.addProperty("planId", plan.planId);
        json.addProperty("planCode", plan.planCode);
        json.addProperty("planShareCode", plan.shareCode);
        json.addProperty("planUser", plan.playerId);
        json.addProperty("status", plan.status);
        json.addProperty("planCodeType", cfg(plan, "codeType"));
        json.addProperty("createDate", plan.createDate);
        json.addProperty("startDate", plan.startDate);
        json.addProperty("endDate", plan.endDate);
        json.addProperty("managerId", plan.managerId);
        json.addProperty("playerId", plan.playerId);
        if (manager != null) {
            json.addProperty("managerName", manager.userName);
            json.addProperty("managerCode", manager.userCode);
            if (vip(requester)) json.addProperty("managerLastLoginDate", manager.lastLoginDate);
        }
        if (player != null) {
            json.addProperty("playerName", player.userName);
            json.addProperty("playerCode", player.userCode);
            if (vip(requester)) json.addProperty("playerLastLoginDate", player.lastLoginDate);
        }
        boolean shown = SECRET_SHOWN.contains(plan.status);
        json.addProperty("planUserCode", shown ? plan.secret : null);
        for (int i = 0; i < 12; i++) {
            json.addProperty("card" + FIELDS[i], plan.cards[i]);
            json.addProperty("card" + FIELDS[i] + "Initial", plan.initial[i]);
        }
        json.addProperty("cardYellowEffect", plan.yellowEffect);
        json.addProperty("cardBlueEffect", plan.blueEffect);
        int need = cfgNum(plan, "endCardNumNeed");
        json.addProperty("endCardNum", plan.greens);
        json.addProperty("cardEnd", Math.max(0, need - plan.greens));
        json.addProperty("pumpNum", plan.pumpNum);
        json.addProperty("pumpCardNum", plan.pumpCardNum);
        json.addProperty("addPumpTime", plan.addPumpTime);
        json.addProperty("planInterval", plan.planInterval);
        long used = used(plan, now) / 1000;
        long countDown = card(plan)
                ? ("0".equals(cfg(plan, "cardAccumulateFlag")) && plan.pumpNum > 0 ? 0
                : plan.planInterval - (used(plan, now) - plan.credited) / 1000)
                : plan.planInterval + plan.penalty - used;
        json.addProperty("countDown", Math.max(0, countDown));
        json.addProperty("diachronicTime", used);
        long locked = plan.startDate == 0 ? 0 : ((plan.endDate > 0 ? plan.endDate : now) - plan.startDate) / 1000;
        json.addProperty("diachronic", locked / 86400 + "天" + locked % 86400 / 3600 + "小时" + locked % 3600 / 60 + "分钟");
        json.addProperty("frozenStatus", plan.frozen ? "1" : "0");
        json.addProperty("frozenDate", plan.frozenDate);
        json.addProperty("showCountDown", plan.showCountDown ? "1" : "0");
        json.addProperty("showPlanTime", plan.showPlanTime);
        json.addProperty("changeCardLogShowFlag", plan.changeCardLogShowFlag);
        json.addProperty("managerDeleteFlag", plan.managerDeleted ? "1" : "0");
        json.addProperty("playerDeleteFlag", plan.playerDeleted ? "1" : "0");
        if ("7".equals(plan.status)) json.addProperty("unlockStartDate", plan.unlockStart);
        json.addProperty("unlockDiachronic", "7".equals(plan.status) ? (now - plan.unlockStart) / 1000 : 0);
        json.addProperty("unlockPropStatus", plan.unlockPropPaid ? "1" : "0");
        json.addProperty("playerForceEndFlag", plan.forceEndAt > 0 ? "1" : "0");
        json.addProperty("playerForceEndCountDown", plan.forceEndAt > 0 ? Math.max(0, (plan.forceEndAt - now) / 1000) : 0);
        for (PlanBServer.Lock lock : server.locks.values()) {
            if (plan.planCode.equals(lock.planCode) || ("3".equals(cfg(plan, "codeType")) && lock.mac.equals(plan.secret))) {
                JsonObject blt = server.lockJson(lock);
                if (shown) blt.addProperty("bltToken", server.lockKeys.get(lock.mac));
                json.add("userBlt", blt);
            }
        }
        return json;
    }

    /** A value in [min, max] (either bound may be missing). */
    int draw(Plan plan, String min, String max) {
        int low = cfgNum(plan, min);
        int high = Math.max(low, cfgNum(plan, max));
        return low + server.random.nextInt(high - low + 1);
    }

    void deal(Plan plan) {
        for (int i = 0; i < 12; i++) {
            boolean on = i == 0 || i == 5 || "1".equals(cfg(plan, "card" + FIELDS[i] + "Flag"));
            plan.cards[i] = on ? draw(plan, "card" + FIELDS[i] + "Min", "card" + FIELDS[i] + "Max") : 0;
            plan.initial[i] = plan.cards[i];
        }
        plan.yellowEffect = draw(plan, "cardYellowEffectMin", "cardYellowEffectMax");
        plan.blueEffect = draw(plan, "cardBlueEffectMin", "cardBlueEffectMax");
        plan.greens = 0;
        plan.pumpNum = 1;
        plan.usedMs = 0;
        plan.credited = 0;
    }

    String vipRefusal(User user, JsonObject body) {
        if (!vip(user)) {
            String[][] vipOnly = {{"temporaryUnlock", "1"}, {"unlockPunish", "1"}, {"unlockPropFlag", "1"},
                    {"showTimeType", "2"}, {"showTimeType", "3"}, {"showType", "2"}, {"showType", "3"},
                    {"showPunish", "1"}, {"showWaterLine", "1"}, {"showProbability", "1"}};
            for (String[] option : vipOnly) {
                if (option[1].equals(str(body, option[0]))) return "开通vip可用";
            }
        }
        for (int i = 1; i <= 5; i++) {
            if ("1".equals(str(body, "cardCustom" + i + "Flag")) && server.inviteNum(user) < 2) {
                return "邀请好友人数大于等于2可“开启”";
            }
        }
        return null;
    }

    JsonObject create(User user, JsonObject body, String planType) {
        String refusal = vipRefusal(user, body);
        if (refusal != null) return fail(5, refusal);
        Plan plan = new Plan();
        plan.cfg = body;
        body.addProperty("planType", planType);
        plan.planId = server.newId();
        plan.planCode = server.code(8, "0123456789");
        plan.shareCode = server.code(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        plan.creatorId = user.userId;
        plan.createDate = System.currentTimeMillis();
        String role = str(body, "createUserRole") != null ? str(body, "createUserRole") : user.role;
        if ("2".equals(role)) plan.managerId = user.userId;
        plans.put(plan.planId, plan);
        if ("1".equals(str(body, "saveFlag"))) {
            JsonObject template = body.deepCopy();
            template.addProperty("planStoreId", server.newId());
            template.addProperty("createDate", plan.createDate);
            template.addProperty("createUser", user.userId);
            templates.put(str(template, "planStoreId"), template);
        }
        JsonObject data = new JsonObject();
        data.addProperty("shareCode", plan.shareCode);
        data.addProperty("planId", plan.planId);
        return ok(data);
    }

    Plan byShareCode(String shareCode) {
        for (Plan plan : plans.values()) {
            if (plan.shareCode.equalsIgnoreCase(shareCode == null ? "" : shareCode)) return plan;
        }
        return null;
    }

    JsonObject join(User user, JsonObject body) {
        Plan plan = byShareCode(str(body, "shareCode"));
        String secret = str(body, "planCode") != null ? str(body, "planCode") : str(body, "planUserCode");
        if (plan == null) return fail(2, "分享码不存在");
        if (!"0".equals(plan.status)) return fail(1, "该计划已被加入");
        if (user.userId.equals(plan.managerId)) return fail(3, "不能加入自己管理的计划");
        if (plan.managerId == null && !user.userId.equals(plan.creatorId)) return fail(3, "不能加入他人的计划");
        if (secret == null || secret.isEmpty()) return fail(1, "缺少密码");
        if ("3".equals(cfg(plan, "codeType"))) {
            PlanBServer.Lock lock = server.lockByMac(secret);
            if (lock == null || !user.userId.equals(lock.ownerId)) return fail(3, "请先绑定设备");
            if (lock.planCode != null || server.frozen(lock)) return fail(3, "设备正在使用中");
            lock.planCode = plan.planCode;
        }
        long now = System.currentTimeMillis();
        plan.playerId = user.userId;
        plan.secret = secret;
        plan.status = "1";
        plan.startDate = now;
        if (card(plan)) {
            deal(plan);
            plan.planInterval = cfgNum(plan, "planIntervalMax");
        } else {
            plan.planInterval = draw(plan, "planIntervalMin", "planIntervalMax");
        }
        plan.showCountDown = !"0".equals(cfg(plan, "showCountDown"));
        resume(plan, now);
        log(plan, user, "加入", "加入了计划", true);
        return ok(null);
    }

    JsonObject page(User user, JsonObject body, boolean manager) {
        long now = System.currentTimeMillis();
        List<Plan> mine = new ArrayList<>();
        for (Plan plan : plans.values()) {
            settle(plan, now);
            boolean side = manager ? user.userId.equals(plan.managerId) && !plan.managerDeleted
                    : user.userId.equals(plan.playerId) && !plan.playerDeleted;
            if (side && !"0".equals(plan.status)) mine.add(0, plan);
        }
        int pageNum = Math.max(1, num(body, "pageNum", 1));
        int pageSize = Math.max(1, num(body, "pageSize", 10));
        JsonArray records = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(mine.size(), pageNum * pageSize); i++) {
            // In the lists unlockTime is the time left of a temporary unlock in progress (never 0), else 0.
            JsonObject record = json(mine.get(i), user, now);
            long left = cfgNum(mine.get(i), "unlockTime") - record.get("unlockDiachronic").getAsLong();
            record.addProperty("unlockTime", "7".equals(mine.get(i).status) ? (left == 0 ? -1 : left) : 0);
            records.add(record);
        }
        JsonObject data = new JsonObject();
        data.addProperty("current", pageNum);
        data.addProperty("pages", (mine.size() + pageSize - 1) / pageSize);
        data.add("records", records);
        return ok(data);
    }

    /** Whether the player may look at the time or the cards now (showType 2: a number of times, 3: a rate). */
    String showRefusal(Plan plan, long now) {
        String type = cfg(plan, "showType");
        if ("2".equals(type) && plan.shows >= cfgNum(plan, "showTypeTimes")) return "查看次数已用完";
        if ("3".equals(type) && plan.lastShow > 0 && now - plan.lastShow < cfgNum(plan, "showTypeRate") * 1000L) {
            return "查看过于频繁";
        }
        plan.shows++;
        plan.lastShow = now;
        return null;
    }

    JsonObject pump(User user, Plan plan) {
        if (!running(plan)) return fail(1, "计划未在进行中");
        if (plan.frozen) return fail(1, "计划已冻结");
        if (plan.pumpNum <= 0) return fail(4, "暂无抽卡机会");
        int total = 0;
        for (int count : plan.cards) total += count;
        if (total == 0) return fail(4, "没有可抽的卡");
        int pick = server.random.nextInt(total);
        int index = 0;
        while (pick >= plan.cards[index]) pick -= plan.cards[index++];
        plan.cards[index]--;
        plan.pumpNum--;
        plan.pumpCardNum++;
        String message = "抽到了" + NAMES[index] + "卡";
        switch (index) {
            case 1: plan.cards[0] += plan.yellowEffect; message += "，红卡增加" + plan.yellowEffect + "张"; break;
            case 2: plan.cards[0] = Math.max(0, plan.cards[0] - plan.blueEffect); message += "，红卡减少" + plan.blueEffect + "张"; break;
            case 3: plan.pumpNum++; message += "，获得一次抽卡机会"; break;
            case 4: plan.greens = Math.max(0, plan.greens - 1); message += "，绿卡进度减一"; break;
            case 5: plan.greens++; break;
            case 6: plan.greens = 0; message += "，绿卡进度清零"; break;
            default:
                if (index >= 7) message = cfg(plan, "cardCustom" + (index - 6) + "Info");
        }
        boolean end = index == 5 && plan.greens >= cfgNum(plan, "endCardNumNeed");
        log(plan, user, "抽卡", message, true);
        if (end) {
            end(plan, "2", System.currentTimeMillis());
            log(plan, null, "结束", "集齐绿卡，计划结束", true);
        }
        JsonObject data = new JsonObject();
        data.addProperty("cardMsg", message == null ? "" : message);
        data.addProperty("endFlag", end ? "1" : "0");
        data.addProperty("card", COLORS[index]);
        return ok(data);
    }

    JsonObject api(User user, String path, JsonObject body) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "manager-homePage": return page(user, body, true);
            case "player-homePage": return page(user, body, false);
            case "create-time-plan": return create(user, body, "2");
            case "create-simple-time-plan": return create(user, body, "3");
            case "create-card-plan": return create(user, body, "1");
            case "join-plan": return join(user, body);
            case "plan-store-page": {
                JsonArray records = new JsonArray();
                for (JsonObject template : templates.values()) {
                    if (user.userId.equals(str(template, "createUser"))) {
                        JsonObject record = new JsonObject();
                        record.add("planStoreId", template.get("planStoreId"));
                        record.add("planType", template.get("planType"));
                        record.add("createDate", template.get("createDate"));
                        records.add(record);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("current", 1);
                data.addProperty("pages", 1);
                data.add("records", records);
                return ok(data);
            }
            case "plan-store-info": {
                JsonObject template = templates.get(str(body, "planStoreId"));
                return template == null ? fail(2, "模板不存在") : ok(template);
            }
        }
        Plan plan = str(body, "planId") != null ? plans.get(str(body, "planId")) : byShareCode(str(body, "shareCode"));
        if (plan == null) return fail(2, "计划不存在");
        settle(plan, now);
        boolean isManager = user.userId.equals(plan.managerId);
        boolean isPlayer = user.userId.equals(plan.playerId);
        if (!isManager && !isPlayer && !user.userId.equals(plan.creatorId)) return fail(3, "不是您的计划");
        switch (path) {
            case "planInfo":
                return ok(json(plan, user, now));
            case "plan-log-page": {
                JsonArray list = new JsonArray();
                for (String[] row : plan.logs) {
                    if (isManager || "1".equals(row[4])) {
                        JsonObject json = new JsonObject();
                        json.addProperty("type", row[0]);
                        json.addProperty("userName", row[1]);
                        json.addProperty("log", row[2]);
                        json.addProperty("createDate", row[3]);
                        list.add(json);
                    }
                }
                return ok(list);
            }
            case "plan-test": {
                int total = 0;
                for (int count : plan.cards) total += count;
                int need = Math.max(1, cfgNum(plan, "endCardNumNeed"));
                JsonObject data = new JsonObject();
                data.addProperty("pumpMin", need);
                data.addProperty("pumpMax", total);
                data.addProperty("pumpAverage", plan.cards[5] == 0 ? total : need * (total + 1) / (plan.cards[5] + 1));
                data.addProperty("interval", plan.planInterval);
                return ok(data);
            }
        }
        if (isPlayer) {
            switch (path) {
                case "pump-card": return pump(user, plan);
                case "show-plan-time": {
                    String refusal = showRefusal(plan, now);
                    if (refusal != null) return fail(4, refusal);
                    plan.showPlanTime = true;
                    if (!"1".equals(cfg(plan, "showPunish"))) return ok(null);
                    plan.penalty += 1800;
                    log(plan, user, "查看时间", "查看剩余时间，计划增加了30分钟", true);
                    return ok("30分钟");
                }
                case "show-plan-card": {
                    String refusal = showRefusal(plan, now);
                    if (refusal != null) return fail(4, refusal);
                    if (!"1".equals(cfg(plan, "showPunish"))) return ok(null);
                    int added = 1 + server.random.nextInt(3);
                    plan.cards[0] += added;
                    log(plan, user, "查看卡牌", "查看卡牌，增加了" + added + "张红卡", true);
                    JsonObject data = new JsonObject();
                    data.addProperty("num", added);
                    data.addProperty("card", "red");
                    return ok(data);
                }
                case "end-plan-by-prop": {
                    if (!running(plan)) return fail(1, "计划未在进行中");
                    int cost = "3".equals(cfg(plan, "codeType")) && now - plan.startDate <= 300000 ? 0 : cfgNum(plan, "propNum");
                    if (user.propNum < cost) return fail(5, "道具钥匙不足");
                    user.propNum -= cost;
                    end(plan, "6", now);
                    log(plan, user, "道具解锁", "使用" + cost + "把道具钥匙打开了锁", true);
                    return ok(null);
                }
                case "player-cancel-plan":
                    if (!running(plan) && !"7".equals(plan.status)) return fail(1, "计划未在进行中");
                    end(plan, "5", now);
                    log(plan, user, "取消", "取消了计划", true);
                    return ok(null);
                case "player-delete-plan":
                    if (running(plan) || "7".equals(plan.status)) return fail(1, "计划未结束，无法删除计划");
                    plan.playerDeleted = true;
                    return ok(null);
                case "player-force-end-plan": {
                    String type = cfg(plan, "codeType");
                    if (!running(plan) && !"7".equals(plan.status)) return fail(1, "计划未在进行中");
                    if (!"3".equals(type) && !"4".equals(type) || plan.managerId == null) return fail(3, "该计划不能强制解锁");
                    if (plan.forceEndAt == 0) plan.forceEndAt = now + 259200000L;
                    log(plan, user, "强制解锁", "申请了强制解锁", true);
                    return ok(null);
                }
            }
        }
        if (path.equals("plan-temporary-unlock")) {
            if (!running(plan)) return fail(1, "计划未在进行中");
            if (!"1".equals(cfg(plan, "temporaryUnlock"))) return fail(3, "该功能未开启");
            if (!isManager && !"2".equals(cfg(plan, "unlockRole"))) return fail(3, "只有管理者可以临时解锁");
            if ("1".equals(cfg(plan, "unlockType")) && plan.lastUnlockStart > 0
                    && now - plan.lastUnlockStart < cfgNum(plan, "unlockLimitRate") * 1000L) return fail(4, "临时解锁过于频繁");
            if ("2".equals(cfg(plan, "unlockType")) && plan.unlocks >= cfgNum(plan, "unlockLimitTimes")) return fail(4, "临时解锁次数已用完");
            plan.unlockPropPaid = false;
            if ("1".equals(cfg(plan, "unlockPropFlag"))) {
                int cost = cfgNum(plan, "unlockPropNum");
                if (user.propNum < cost) return fail(5, "道具钥匙不足");
                user.propNum -= cost;
                plan.unlockPropPaid = cost > 0;
            }
            pause(plan, now);
            plan.status = "7";
            plan.unlocks++;
            plan.unlockStart = plan.lastUnlockStart = now;
            log(plan, user, "临时解锁", "开始临时解锁", true);
            return ok(null);
        }
        if (path.equals("plan-lock")) {
            if (!"7".equals(plan.status)) return fail(1, "计划不在临时解锁中");
            String secret = str(body, "planUserCode");
            if (secret == null || secret.isEmpty()) return fail(1, "缺少密码");
            boolean overtime = now - plan.unlockStart > cfgNum(plan, "unlockTime") * 1000L;
            if (overtime && "1".equals(cfg(plan, "unlockPunish"))) {
                plan.penalty += 2 * cfgNum(plan, "unlockTime");
            } else if (plan.unlockPropPaid) {
                server.users.get(plan.playerId).propNum += cfgNum(plan, "unlockPropNum");
            }
            plan.unlockPropPaid = false;
            plan.secret = secret;
            PlanBServer.Lock lock = server.lockByMac(secret);
            if ("3".equals(cfg(plan, "codeType")) && lock != null) lock.planCode = plan.planCode;
            plan.status = "1";
            resume(plan, now);
            log(plan, user, "重新上锁", overtime ? "超时后重新上锁" : "重新上锁", true);
            return ok(null);
        }
        if (!isManager) return fail(3, "只有管理者可以操作");
        switch (path) {
            case "manager-cancel-plan":
                if (!running(plan) && !"7".equals(plan.status)) return fail(1, "计划未在进行中");
                end(plan, "3", now);
                log(plan, user, "取消", "取消了计划", true);
                return ok(null);
            case "manager-delete-plan":
                if (running(plan) || "7".equals(plan.status)) return fail(1, "计划未结束，无法删除计划");
                plan.managerDeleted = true;
                return ok(null);
            case "manager-unlock-plan":
                if (!running(plan) && !"7".equals(plan.status)) return fail(1, "计划未在进行中");
                end(plan, "4", now);
                log(plan, user, "提前开锁", "提前打开了锁", true);
                return ok(null);
        }
        if (!running(plan)) return fail(1, "计划未在进行中");
        switch (path) {
            case "show-count-down":
                if ("1".equals(cfg(plan, "hideCountDown"))) return fail(3, "该功能未开启");
                plan.showCountDown = !plan.showCountDown;
                log(plan, user, "倒计时", plan.showCountDown ? "公开了倒计时" : "隐藏了倒计时", true);
                return ok(null);
            case "manager-frozen-plan":
                if ("1".equals(cfg(plan, card(plan) ? "frozenPumpCard" : "frozenCountDown"))) return fail(3, "该功能未开启");
                plan.frozen = !plan.frozen;
                plan.frozenDate = now;
                if (plan.frozen) pause(plan, now);
                else resume(plan, now);
                log(plan, user, "冻结", plan.frozen ? "冻结了计划" : "解冻了计划", true);
                return ok(null);
            case "manager-restart":
                if (!card(plan) || "1".equals(cfg(plan, "restartCard"))) return fail(3, "该功能未开启");
                deal(plan);
                plan.startDate = now;
                if (plan.runningSince > 0) plan.runningSince = now;
                log(plan, user, "重置", "重置了计划", true);
                return ok(null);
            case "manager-change-count-down": {
                if (card(plan) || "1".equals(cfg(plan, "changeCountDown"))) return fail(3, "该功能未开启");
                int countDown = num(body, "countDown", 0);
                if (countDown <= 0) return fail(1, "时间错误");
                plan.penalty = (int) (countDown - plan.planInterval + used(plan, now) / 1000);
                log(plan, user, "修改时间", "把剩余时间改为" + countDown / 60 + "分钟", true);
                return ok(null);
            }
            case "manager-change-card":
                if (!card(plan) || "1".equals(cfg(plan, "changeCard"))) return fail(3, "该功能未开启");
                plan.cards[0] = num(body, "cardRed", plan.cards[0]);
                plan.cards[1] = num(body, "cardYellow", plan.cards[1]);
                plan.cards[2] = num(body, "cardBlue", plan.cards[2]);
                plan.cards[3] = num(body, "cardPurple", plan.cards[3]);
                plan.cards[4] = num(body, "cardBlack", plan.cards[4]);
                plan.cards[5] = num(body, "cardGreen", plan.cards[5]);
                plan.cards[6] = num(body, "cardReset", plan.cards[6]);
                plan.changeCardLogShowFlag = "0".equals(str(body, "changeCardLogShowFlag")) ? "0" : "1";
                log(plan, user, "修改卡牌", "修改了卡牌数量", "1".equals(plan.changeCardLogShowFlag));
                return ok(null);
            case "manager-add-pump-time": {
                if (!card(plan) || !"0".equals(cfg(plan, "addPumpCard")) || !"1".equals(cfg(plan, "cardAccumulateFlag"))) {
                    return fail(3, "该功能未开启");
                }
                int times = num(body, "pumpTime", 0);
                if (times < 1 || times > 10) return fail(1, "次数错误");
                plan.pumpNum += times;
                plan.addPumpTime += times;
                log(plan, user, "增加机会", "增加了" + times + "次抽卡机会", true);
                return ok(times + "次");
            }
            default:
                return fail(404, "未知接口 " + path);
        }
    }
}
