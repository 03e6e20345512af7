/*
 * Checks a RADIUS request, given as JSON, against a list of policy attributes, each a
 * three-element array [name, op, value]. Attributes are checked in list order, and the first
 * result other than contin ends the loop and becomes the answer. For each attribute,
 * checkAttribute builds small rule lambdas closed over that attribute's op and value and over the
 * request, then chains them by attribute name. The checks are a deactivation flag, two
 * epoch-second timestamps compared with the current time, a category allow-list, and MAC-style
 * tests on the calling and called station ids. Names with no rule give contin.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.RadiusRuleInter;
import org.jetbrains.annotations.NotNull;

public class RadiusRuleEngine implements RadiusRuleInter {
    /**
     * Helper API for composing attribute checks
     **/
    public interface CheckRule {
        AuthResult test();
    }

    public interface RuleFail {
        AuthResult occur(Throwable th);
    }

    public interface OpRule {
        /**
         * Lets a rule chain try several operators in turn: the true branch runs when the given
         * operator equals the attribute's op, otherwise the false branch runs, which may test the
         * next operator.
         */
        AuthResult test(String op, CheckRule trueRule, CheckRule falseRule);
    }

    public interface SingleOpRule {
        /**
         * For attributes that allow exactly one operator; any other op gives fail, not reject.
         */
        AuthResult test(String op, CheckRule equalRule);
    }

    public interface PresenceRule {
        AuthResult test(String field, CheckRule okRule);
    }

    public interface TimestampComparingRule {
        AuthResult test(BiPredicate<Long, Long> comparing, CheckRule okRule, CheckRule nopeRule);
    }

    public interface RequestValueEqualityRule {
        AuthResult test(String name, Function<String, Object> apply, CheckRule okRule, CheckRule nopeRule);
    }

    public interface ValueEqualityRule {
        AuthResult test(Set<Object> testAgainst, CheckRule okRule, CheckRule nopeRule);

        /**
         * Varargs form; for example test(reject, ok, "true") tests the policy value against the
         * set {"true"}.
         */
        default AuthResult test(CheckRule YesRule, CheckRule noRule, Object... testAgainst) {
            return test(new HashSet<>(Arrays.asList(testAgainst)), YesRule, noRule);
        }
    }

    public interface RegexpMatchingRule {
        AuthResult test(String name, Function<String, Matching> apply, CheckRule okRule, CheckRule nopeRule);
    }

    private final Logger logger = LogManager.getLogger(RadiusRuleEngine.class);

    /**
     * An empty list, or one whose entries are all skipped, gives contin. Entries that are not
     * exactly three elements long, or that have a null name, are skipped; op and value may be
     * null. The result goes to the handler as a succeeded future, so a rule failure arrives as the
     * AuthResult.fail value, not as a failed future.
     */
    public void checkProfile(List<JsonArray> policyAttrs, JsonObject request, Handler<AsyncResult<AuthResult>> handler) {
        AuthResult r = AuthResult.contin;
        for (JsonArray attr : policyAttrs) {
            if (attr.size() != 3) {
                continue;//skip malformed attributes
            }
            String name = attr.getString(0);
            String op = attr.getString(1);
            String value = attr.getString(2);

            if (name == null) {
                continue;
            }

            r = checkAttribute(name, op, value, request);
            // For example, with [Cyberix-User-Deactivated, ==, "true"] first, its reject stops the
            // loop and later attributes are never checked.
            if (!AuthResult.contin.equals(r)) {
                break;
            }
        }
        handler.handle(Future.succeededFuture(r));
    }

    @Override
    public void checkProfileFuture(@NotNull final List<? extends JsonArray> policyAttrs, @NotNull final JsonObject request, @NotNull final Promise<AuthResult> promise) {
        // Same loop as checkProfile, but it completes the promise instead of calling a handler.
        AuthResult r = AuthResult.contin;
        for (JsonArray attr : policyAttrs) {
            if (attr.size() != 3) {
                continue;//skip malformed attributes
            }
            String name = attr.getString(0);
            String op = attr.getString(1);
            String value = attr.getString(2);

            if (name == null) {
                continue;
            }

            r = checkAttribute(name, op, value, request);
            if (!AuthResult.contin.equals(r)) {
                break;
            }
        }
        promise.complete(r);
    }

    /**
     * Compare policy attribute value against request value
     **/
    private AuthResult checkAttribute(String name, String op, String value, JsonObject request) {
        // Used only in log text. For example, name "Cyberix-User-Expires", op "<", value "100" gives
        // Cyberix-User-Expires<"100".
        String attrString = name + op + "\"" + value + "\"";
        // Logs the attribute, the request and the cause, then turns an exception into the fail
        // result.
        RuleFail fail = (err) -> {
            logger.error("Error while processing attribute {}, request {}", attrString, request, err);
            return AuthResult.fail;
        };
        SingleOpRule singleOpRule = (operation, equalRule) -> {
            if (operation.equals(op)) {
                return equalRule.test();
            } else {
                logger.error("Unexpected operator '%s' of attribute '%s' for radius user %s.".formatted(op, attrString, request));
                return AuthResult.fail;
            }
        };

        /**
         * Test some operator. If yes - test True rule, otherwise test False rule
         */
        OpRule opRule = (operator, trueRule, falseRule) -> {
            if (operator.equals(op)) {
                return trueRule.test();
            } else {
                return falseRule.test();
            }
        };

        // The policy value is read as epoch seconds and passed to the predicate as (stored, now).
        // For example, value "100" with now at 1000 makes "stored < now" true. A value that is not
        // a number, including a null value, gives fail.
        TimestampComparingRule timeComparing = (comparingRule, okRule, nopeRule) -> {
            try {
                long timestamp = Long.parseLong(value);
                if (comparingRule.test(timestamp, Instant.now().getEpochSecond())) {
                    return okRule.test();
                } else {
                    return nopeRule.test();
                }
            } catch (NumberFormatException e) {
                return fail.occur(e);
            }
        };

        // Compares with String.equals against the policy value, so matching is case-sensitive and
        // a null value never matches; for example, "True" does not equal "true".
        ValueEqualityRule valueEquality = (testAgainst, okRule, nopeRule) -> {
            if (testAgainst.stream().anyMatch(r -> r.equals(value))) {
                return okRule.test();
            } else {
                return nopeRule.test();
            }
        };

        /**
         * Test if request has field
         */
        PresenceRule presence = (field, rule) -> {
            // A field that is absent or holds JSON null gives reject, not fail.
            if (request.getValue(field) != null) {
                return rule.test();
            } else {
                logger.info("Reject user because attribute %s is not present in request %s".formatted(name, request));
                return AuthResult.reject;
            }
        };

        // If the policy value cannot be converted, the result is fail. If only the request value
        // is missing or cannot be converted, the nope branch runs instead.
        RequestValueEqualityRule requestValueEquality = (field, castRule, okRule, nopeRule) -> {
            try {
                Object storedValue = castRule.apply(value);//cast attribute value
                try {
                    Object requestValue = castRule.apply(request.getString(field));//cast request value
                    if (storedValue.equals(requestValue)) {
                        return okRule.test();
                    } else {
                        return nopeRule.test();
                    }
                } catch (Exception dne) {
                    return nopeRule.test();//request value missing or not castable
                }
            } catch (Exception e) {
                return fail.occur(e);
            }
        };

        // Unlike requestValueEquality, any exception here, including one caused by a null request
        // field, gives fail rather than the nope branch. The policy value is passed to the
        // converted object's matches.
        RegexpMatchingRule regexpMatching = (field, castRule, okRule, nopeRule) -> {
            String macStr = request.getString(field); //NB - can return null
            try {
                if (castRule.apply(macStr).matches(
                        value)) {
                    return okRule.test();
                } else {
                    return nopeRule.test();
                }
            } catch (Exception e) {
                return fail.occur(e);
            }
        };
        //Helper function to make code readable
        CheckRule ok = () -> {
            logger.debug("OK check attribute ({}) user of {}", attrString, request);
            return AuthResult.contin;
        };
        CheckRule reject = () -> {
            logger.info("Reject user because of attribute %s, request %s".formatted(attrString, request));
            return AuthResult.reject;
        };

        /**
         * Dispatch with rules.
         */
        switch (name) {
            // Only "==" is allowed. The value "true" rejects, and any other value, such as
            // "false", passes.
            case "Cyberix-User-Deactivated" -> {
                return singleOpRule.test("==", () -> {
                    return valueEquality.test(reject, ok, Boolean.TRUE.toString());
                });
            }
            // Only "<" is allowed; it rejects once the stored time is before now. For example,
            // value "100" with now at 1000 gives reject.
            case "Cyberix-User-Expires" -> {
                return singleOpRule.test("<", () -> {
                    return timeComparing.test((storedTimestamp, currentTimestamp) -> {
                        return storedTimestamp < currentTimestamp;
                    }, reject, ok);
                });
            }
            // Only ">" is allowed; it rejects while the stored deactivation time is still after
            // now, and passes once it has passed.
            case "Cyberix-User-Deactivation-Expires" -> {
                return singleOpRule.test(">", () -> {
                    return timeComparing.test((storedTimestamp, currentTimestamp) -> {
                        return storedTimestamp > currentTimestamp;
                    }, reject, ok);
                });
            }
            // Only "=" is allowed; it passes when the value is the bras or voucher_bras category
            // name and rejects any other category.
            case "Cyberix-User-Category" -> {
                return singleOpRule.test("=", () -> {
                    return valueEquality.test(ok, reject, FreeradConst.UserCategory.bras.name(), FreeradConst.UserCategory.voucher_bras.name());
                });
            }
            case "Calling-Station-Id" -> {
                // Uses callingstationid when the request has that key, otherwise user_name. A key
                // present with a null value is still chosen and then rejected by presence.
                final String calling =
                        request.containsKey(JsonMsgLabel.callingstationid.name()) ? JsonMsgLabel.callingstationid.name() : JsonMsgLabel.user_name.name();
                return presence.test(calling, () -> {
                    // Operators are tried in the order "==", "=~", "!~"; any other op reaches
                    // singleOpRule and gives fail.
                    return opRule.test("==", () -> {
                        return requestValueEquality.test(calling, MacAddress::new, ok, reject);
                    }, () -> {
                        return opRule.test("=~", () -> {
                            return regexpMatching.test(calling, MacAddress::new, ok, reject);
                        }, () -> {
                            return singleOpRule.test("!~", () -> {
                                // ok and reject are swapped, so a match rejects and a non-match
                                // passes.
                                return regexpMatching.test(calling, MacAddress::new, reject, ok);
                            });
                        });
                    });
                });
            }
            case "Called-Station-Id" -> {
                final String called = JsonMsgLabel.calledstationid.name();
                return presence.test(called, () -> {
                    return opRule.test("=~", () -> {
                        return regexpMatching.test(called, CalledStationIDValue::new, ok, reject);
                    }, () -> {
                        return singleOpRule.test("!~", () -> {
                            return regexpMatching.test(called, CalledStationIDValue::new, reject, ok);
                        });
                    });
                });
            }
            // Attributes with no rule here do not affect the result and let the loop continue.
            default -> {
                return AuthResult.contin;
            }
        }
    }
}
