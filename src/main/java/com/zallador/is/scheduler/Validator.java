/*
 * Logs a warning for values in a sorted set that fall outside an inclusive range; either bound may
 * be null to leave that side open.
 */
package com.zallador.is.scheduler;

import com.zallador.is.log.Message;
import com.zallador.is.scheduler.resources.ValidatorBundle;

import java.util.TreeSet;

public class Validator {

    private final Integer minimum;
    private final Integer maximum;

    public Validator(Integer minimum, Integer maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public void validate(TreeSet<Integer> values) {
        TreeSet<Integer> invalid = new TreeSet<Integer>();
        if (minimum != null) {
            // headSet excludes minimum and tailSet(maximum, false) excludes maximum, so both
            // bounds are valid; e.g. range 0 to 59 with {-1, 5, 60} flags {-1, 60}.
            invalid.addAll(values.headSet(minimum));
        }
        if (maximum != null) {
            invalid.addAll(values.tailSet(maximum, false));
        }
        if (!invalid.isEmpty()) {

            // A single bad value is reported alone, several as the whole set; nothing is thrown
            // and the input is unchanged.
            if (invalid.size() == 1) {

                Message msg = ValidatorBundle.VALUE_OUT_OF_RANGE;
                msg.logAsWarn(new Object[]{invalid.first(), minimum, maximum});

            } else {

                Message msg = ValidatorBundle.VALUES_OUT_OF_RANGE;
                msg.logAsWarn(new Object[]{invalid, minimum, maximum});

            }
        }
    }
}
