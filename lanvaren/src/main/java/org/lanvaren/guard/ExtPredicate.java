/*
 * A guard condition a plugin answers: ext:plugin.name in guard-rules.conf. The rule asks the
 * plugin host for the answer on every request it evaluates.
 */
package org.lanvaren.guard;

import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.host.PluginPredicates;

/**
 * The predicate {@code name} of plugin {@code plugin}.
 */
public record ExtPredicate(String plugin, String name) implements GuardPredicate {

	@Override
	public boolean test(RequestContext ctx) {
		return PluginPredicates.decide(this, ctx);
	}

	@Override
	public String describe() {
		return "ext:"+plugin+"."+name;
	}

	@Override
	public ExtPredicate pluginPredicate() {
		return this;
	}
}
