/*
 * One guard rule as the consoles list it: its name, condition and action in the form the rule
 * file writes them, whether it is a dry run, and its hits when the entry was taken.
 */
package org.lanvaren.guard;

/**
 * A guard rule, for display.
 */
public record GuardRuleEntry(String name, String condition, String action, boolean dryRun, long hits) {
}
