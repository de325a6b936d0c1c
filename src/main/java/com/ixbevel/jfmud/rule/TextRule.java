/*
 * A rule that tests a line of text, either for an exact match or for optional prefix, substring
 * and suffix conditions. It then builds a replacement from placeholders filled with the whole line
 * and its space-separated words.
 */
package com.ixbevel.jfmud.rule;

public class TextRule {
	
	private String exactText;
	private String startsWith;
	private String contains;
	private String endsWith;
	private String replacement;
	
	public TextRule(String exactText, String startsWith, String contains, String endsWith, String replacement) {
		this.exactText = exactText;
		this.startsWith = startsWith;
		this.contains = contains;
		this.endsWith = endsWith;
		this.replacement = replacement;
	}
	
	public boolean matches(String text) {		
		// A non-empty exact text overrides the other conditions, and each null condition is
		// skipped, so a rule with all of them null matches any text.
		if (exactText != null && !exactText.isEmpty()) {
			return text.equals(exactText);
		} else {
			if (startsWith != null && !text.startsWith(startsWith)) return false;
			if (contains != null && text.indexOf(contains) == -1) return false;
			if (endsWith != null && !text.endsWith(endsWith)) return false;
		}
		
		return true;
	}
	
	public String expand(String text) {
		String vars[] = text.split(" ");
		String r = replacement.replace("$0", text);
		
		// For "get sword bag", $1 becomes get and $2 becomes sword.
		for (int i = 1; i <= 9; i++)
			if (replacement.indexOf("$" + i) > -1)
				r = r.replace("$" + i, vars[i - 1]);
		
		// For "get sword bag", $s is "sword bag" and $t is "bag".
		if (vars.length >= 2)
			r = r.replace("$s", text.split(" ", 2)[1]);
		
		if (vars.length >= 3)
			r = r.replace("$t", text.split(" ", 3)[2]);
		
		return r;
	}

}
