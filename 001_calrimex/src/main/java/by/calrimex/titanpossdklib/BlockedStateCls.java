/*
 * Jackson-mapped reply of the block-state endpoint, holding operator and KKO block flags plus
 * optional reason strings, with helpers that render a text for logs. Server reasons take
 * precedence over the fixed labels: reasons ["a","b"] give "a b", while no reasons with both flags
 * set give the two labels joined by a comma.
 */
package by.calrimex.titanpossdklib;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BlockedStateCls {
	@JsonProperty("blocked_operator")
	public boolean BlockedOperator;
	@JsonProperty("blocked_kko")
	public boolean BlockedKko;
	@JsonProperty("reasons")
	public String[] Reasons = new String[0];

	@JsonIgnore
	public String getBlockedTextState() {
		if (!BlockedOperator && !BlockedKko) {
			return "UNBLOCKED";
		} else {
			String res = "BLOCKED [" + getBlockedTextReason() + "]";
			return res;
		}
	}

	@JsonIgnore
	public String getBlockedTextReason() {
		String res = "";
		if (Reasons == null || Reasons.length == 0) {
			if (BlockedOperator) {
				res += "БЛОКИРОВКА ОПЕРАТОРОМ ПКС";
			}
			if (BlockedKko) {
				res += (res.isEmpty() ? "" : ", ") + "БЛОКИРОВКА АИС ККО";
			}
		} else {
			res = String.join(" ", Reasons);
		}
		return res;
	}

	@JsonIgnore
	public void fillDummyState() {
		BlockedKko = true;
		BlockedOperator = true;
		Reasons = new String[] { "Блокировка АИС ККО по причине №1", "свяжитесь с поддержкой АИС ККО по телефону +375171112233"};
	}

	@JsonIgnore
	public boolean getIsBlocked() {
		return BlockedKko || BlockedOperator;
	}
}
