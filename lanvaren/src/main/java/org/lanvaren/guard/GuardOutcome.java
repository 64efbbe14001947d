/*
 * Carries the result of the request guard as an immutable value. The static factories (terminal,
 * challenge, cont, allowed) build the first answer, and holding and passing then layer hold, pace
 * and per-dry-run data on top. Each of those returns either this or a fresh copy, so an outcome
 * already handed out never changes. The constructor keeps hold and pace fields consistent: a rule
 * is kept only with a positive wait. The getters, dryRunHoldMillis and logSummary then read that
 * normalised state without rechecking it.
 */
package org.lanvaren.guard;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.lanvaren.core.RequestContext;

/**
 * Result of the request-guard edge of the pipeline.
 * <p>
 * The common case is {@link #CONTINUE}: no rule matched.
 * <p>
 * A terminal outcome carries the rule, the action to write it with, and the resolved target;
 * challenge outcomes additionally name the plugin that renders the page.
 * <p>
 * Dry-run matches are attached to both terminal and continuing outcomes, and an allow rule is
 * attached to a continuing request, so the log shows them.
 */
public class GuardOutcome {

    /**
     * Shared singleton: cont returns it whenever there are no dry-run matches. Its dry-run and
     * delayed lists are the immutable empty list, so no caller may add to them.
     */
    public static final GuardOutcome CONTINUE = new GuardOutcome(null, null, null, null,
            Collections.emptyList(), null);

    /** Disposition of an allow rule. */
    public static final String DISPOSITION_ALLOWED = "allowed";

    private final GuardRule rule;
    private final GuardAction action;
    private final String resolvedTarget;
    private final String challengePlugin;
    private final List<GuardRule> dryRunMatches;
    private final GuardRule allowRule;
    /** Time the request is held - 0 = serve at once. */
    private final long holdMillis;
    /** Rule whose hold this is; null when there is no hold. */
    private final GuardRule holdRule;

    /** Rules that held the request; the log labels them <code>delayed</code> or <code>paced</code>. */
    private final List<GuardRule> delayedMatches;

    /** Continuing rules in log order, interleaving dry-run and held rules. */
    private final List<GuardRule> passOrder;

    /** Pace rule attached to this outcome; null when there is no pace wait. */
    private final GuardRule paceRule;
    /** Wait attached to the pace rule; 0 when there is no pace rule. */
    private final long paceWaitMillis;

    /** Hold recorded per dry-run rule for this request, consulted by {@link #dryRunHoldMillis}. */
    private final Map<GuardRule, Long> dryRunHolds;

    private GuardOutcome(GuardRule rule, GuardAction action, String resolvedTarget,
                         String challengePlugin, List<GuardRule> dryRunMatches, GuardRule allowRule) {
        // Outcomes built here carry no hold, pace, passOrder or dry-run holds until holding or
        // passing copies them with those values.
        this(rule, action, resolvedTarget, challengePlugin, dryRunMatches, allowRule,
                0L, null, null, null, null, 0L, null);
    }

    private GuardOutcome(GuardRule rule, GuardAction action, String resolvedTarget,
                         String challengePlugin, List<GuardRule> dryRunMatches, GuardRule allowRule,
                         long holdMillis, GuardRule holdRule, List<GuardRule> delayedMatches,
                         List<GuardRule> passOrder,
                         GuardRule paceRule, long paceWaitMillis, Map<GuardRule, Long> dryRunHolds) {
        this.rule = rule;
        this.action = action;
        this.resolvedTarget = resolvedTarget;
        this.challengePlugin = challengePlugin;
        this.dryRunMatches = (null != dryRunMatches) ? dryRunMatches : Collections.emptyList();
        this.allowRule = allowRule;
        this.holdMillis = holdMillis;
        // A hold rule survives only with a positive hold, so getHoldRule is null whenever
        // getHoldMillis is 0 or negative. For example, holdMillis 0 with rule R leaves holdRule
        // null, while the 0 itself is kept.
        this.holdRule = (0L < holdMillis) ? holdRule : null;
        this.delayedMatches = (null != delayedMatches) ? delayedMatches : Collections.emptyList();
        // passOrder may stay null; logSummary then falls back to dryRunMatches for the log order.
        this.passOrder = passOrder;
        // Pace rule and wait are normalised together. A wait of 0 drops the rule, and a missing
        // rule zeroes the wait: paceRule null with paceWaitMillis 300 stores 0.
        this.paceRule = (0L < paceWaitMillis) ? paceRule : null;
        this.paceWaitMillis = (null != this.paceRule) ? paceWaitMillis : 0L;
        this.dryRunHolds = dryRunHolds;
    }

    /**
     * Same answer, plus a hold credited to the outcome's own rule; unchanged when there is no
     * rule or the hold is not positive.
     */
    public GuardOutcome holding(long holdMillis) {
        // On a continuing outcome (no rule) there is nothing to credit the hold to, so the outcome
        // is returned unchanged.
        if (0L >= holdMillis || null == rule) {
            return this;
        }
        return new GuardOutcome(rule, action, resolvedTarget, challengePlugin, dryRunMatches,
                allowRule, holdMillis, rule, delayedMatches, passOrder, paceRule, paceWaitMillis, dryRunHolds);
    }

    /**
     * Attaches the rules that held the request and their log order; the longer of the current
     * hold and {@code slowLaneMillis} is kept, credited to its rule.
     */
    public GuardOutcome passing(List<GuardRule> delayed, List<GuardRule> passOrder,
                                GuardRule slowLaneRule, long slowLaneMillis) {
        return passing(delayed, passOrder, slowLaneRule, slowLaneMillis, null, 0L, null);
    }

    /**
     * As {@link #passing(List, List, GuardRule, long)}, plus a pace rule with its wait and the
     * per-dry-run-rule holds. A challenge outcome ignores the held rules and the pace rule.
     */
    public GuardOutcome passing(List<GuardRule> delayed, List<GuardRule> passOrder,
                                GuardRule slowLaneRule, long slowLaneMillis,
                                GuardRule paceRule, long paceWaitMillis, Map<GuardRule, Long> dryRunHolds) {
        // With no held rules and no dry-run holds there is nothing to attach, and this is returned
        // as is.
        boolean none = null == delayed || delayed.isEmpty();
        if (none && null == dryRunHolds) {
            return this;
        }
        // Tested on the rule's own action type, not on the action field, which the terminal
        // overload may set differently. The current passOrder is kept, and any pace rule is
        // dropped.
        if (null != rule && GuardAction.Type.CHALLENGE == rule.getAction().getType()) {
            // A challenge answers the request: only the dry-run holds are kept.
            return (null == dryRunHolds) ? this
                    : new GuardOutcome(rule, action, resolvedTarget, challengePlugin, dryRunMatches, allowRule,
                    holdMillis, holdRule, delayedMatches, this.passOrder, null, 0L, dryRunHolds);
        }
        // The existing pace rule and passOrder are kept here, because the arguments only bring
        // dry-run holds.
        if (none) {
            // Nothing held: only the dry-run holds change.
            return new GuardOutcome(rule, action, resolvedTarget, challengePlugin, dryRunMatches, allowRule,
                    holdMillis, holdRule, delayedMatches, this.passOrder, this.paceRule, this.paceWaitMillis, dryRunHolds);
        }
        // Strictly greater, so a tie keeps the current hold and its rule. Current 500 ms by rule A
        // with slow lane 500 ms by rule B keeps A. With slow lane 800 ms, B takes over at 800. In
        // this branch the given delayed list, passOrder and pace rule replace the outcome's own.
        boolean longer = slowLaneMillis > holdMillis;
        return new GuardOutcome(rule, action, resolvedTarget, challengePlugin, dryRunMatches, allowRule,
                longer ? slowLaneMillis : holdMillis, longer ? slowLaneRule : holdRule,
                delayed, passOrder, paceRule, paceWaitMillis, dryRunHolds);
    }

    public GuardRule getPaceRule() {
        return paceRule;
    }

    /** The wait attached to the pace rule - 0 when no pace rule sits on the outcome. */
    public long getPaceWaitMillis() {
        return paceWaitMillis;
    }

    /**
     * The hold owed for a dry-run rule: the one recorded for this request, else the rule's own
     * hold for the request.
     */
    public long dryRunHoldMillis(GuardRule dryRun, RequestContext context) {
        // The per-request map wins even when it records 0: a stored 0 is returned and does not
        // fall through to the rule's own hold.
        if (null != dryRunHolds) {
            Long wait = dryRunHolds.get(dryRun);
            if (null != wait) {
                return wait;
            }
        }
        // Fallback when the rule has no recorded hold; the hold is worked out again from the
        // rule's action for this request.
        return GuardRuleEngine.holdMillis(dryRun.getAction(), context);
    }

    public long getHoldMillis() {
        return holdMillis;
    }

    public GuardRule getHoldRule() {
        return holdRule;
    }

    public List<GuardRule> getDelayedMatches() {
        return delayedMatches;
    }

    /** Terminal outcome carrying the rule's own action. */
    public static GuardOutcome terminal(GuardRule rule, String resolvedTarget,
                                        List<GuardRule> dryRunMatches) {
        return new GuardOutcome(rule, rule.getAction(), resolvedTarget, null, dryRunMatches, null);
    }

    public static GuardOutcome terminal(GuardRule rule, GuardAction action, String resolvedTarget,
                                        List<GuardRule> dryRunMatches) {
        return new GuardOutcome(rule, action, resolvedTarget, null, dryRunMatches, null);
    }

    /** Challenge outcome, naming the plugin that renders the page. */
    public static GuardOutcome challenge(GuardRule rule, String target, String challengePlugin,
                                         List<GuardRule> dryRunMatches) {
        return new GuardOutcome(rule, rule.getAction(), target, challengePlugin, dryRunMatches, null);
    }

    /**
     * Continuing outcome carrying the dry-run matches, or the {@link #CONTINUE} singleton when
     * there are none.
     */
    public static GuardOutcome cont(List<GuardRule> dryRunMatches) {
        if (null == dryRunMatches || dryRunMatches.isEmpty()) {
            return CONTINUE;
        }
        return new GuardOutcome(null, null, null, null, dryRunMatches, null);
    }

    /** An allow rule matched; the dry-run matches ride along for the log. */
    public static GuardOutcome allowed(GuardRule allowRule, List<GuardRule> dryRunMatches) {
        return new GuardOutcome(null, null, null, null, dryRunMatches, allowRule);
    }

    public boolean isTerminal() {
        return null != rule;
    }

    public GuardRule getRule() {
        return rule;
    }

    public GuardAction getAction() {
        return action;
    }

    public String getChallengePlugin() {
        return challengePlugin;
    }

    public String getResolvedTarget() {
        return resolvedTarget;
    }

    public List<GuardRule> getDryRunMatches() {
        return dryRunMatches;
    }

    public GuardRule getAllowRule() {
        return allowRule;
    }

    /**
     * The per-request log suffix - {@code dryRun-7:dry-run,deny-api:denied}, or null when no rule
     * was observed on this request.
     */
    public String logSummary() {
        // Null when no terminal, allow, dry-run or delayed rule is present, so the caller can skip
        // the suffix entirely.
        if (null == rule && null == allowRule && dryRunMatches.isEmpty() && delayedMatches.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each continuing rule is labelled dry-run unless it is in delayedMatches, in which case a
        // PACE action reads paced and anything else reads delayed. For example, passOrder [d1, p1]
        // with delayed [p1], where p1 paces, gives "d1:dry-run,p1:paced".
        for (GuardRule passed : (null != passOrder) ? passOrder : dryRunMatches) {
            append(sb, passed, !isDelayed(passed)
                    ? GuardAction.DISPOSITION_DRY_RUN       // observed, not applied
                    : (GuardAction.Type.PACE == passed.getAction().getType())
                    ? GuardAction.DISPOSITION_PACED : GuardAction.DISPOSITION_DELAYED);
        }
        // An allow rule takes precedence over a terminal rule in the final entry. A terminal entry
        // uses the outcome's action disposition, which can differ from the rule's own action.
        if (null != allowRule) {
            append(sb, allowRule, DISPOSITION_ALLOWED);
        } else if (null != rule) {
            append(sb, rule, action.getDisposition());
        }
        return sb.toString();
    }

    private boolean isDelayed(GuardRule passed) {
        // Compared by identity, so only the very instances passed to passing count as delayed.
        for (GuardRule delayed : delayedMatches) {
            if (delayed == passed) {
                return true;
            }
        }
        return false;
    }

    private static void append(StringBuilder sb, GuardRule rule, String disposition) {
        // The comma goes only between entries, never before the first.
        if (0 < sb.length()) {
            sb.append(',');
        }
        sb.append(rule.getLogName()).append(':').append(disposition);
    }
}
