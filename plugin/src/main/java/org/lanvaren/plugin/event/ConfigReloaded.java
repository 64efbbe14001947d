/*
 * Describes one reload of a configuration file as an event: whether it loaded, how many entries
 * it holds and the reasons given for what was refused.
 */
package org.lanvaren.plugin.event;

import java.util.List;

/**
 * {@code file} was read again. {@code ok} says whether it loaded, {@code entries} how many
 * entries are in force, {@code reasons} what was wrong (empty when nothing was).
 */
public record ConfigReloaded(long time, String node, String site, String file,
                             boolean ok, int entries, List<String> reasons)
        implements FcEvent {

    public static final String TYPE = "config.reloaded";

    @Override
    public String type() {
        return TYPE;
    }
}
