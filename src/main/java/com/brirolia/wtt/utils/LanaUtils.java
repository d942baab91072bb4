/*
 * Inserts "." between groups of three digits counted from the right, keeping a leading minus
 * outside the grouping.
 */
package com.brirolia.wtt.utils;

import java.util.ArrayList;

public class LanaUtils {

    public static String format(String amount) {

        String mResult = "";

        boolean isMinus = false;
        if (amount.startsWith("-")) {
            amount = amount.substring(1);
            isMinus = true;
        }

        if (amount.length() <= 3) {
            mResult = amount;
        } else {
            int i = 3;
            ArrayList<String> groups = new ArrayList<String>();
            // Example "-1234567": the loop collects "567" and "234", then "1" is added after it.
            // Reversed and joined with dots they give "1.234.567", and then "-1.234.567".
            while (amount.length() > 3) {
                groups.add(amount.substring(amount.length() - i, amount.length()));
                amount = amount.substring(0, amount.length() - i);
            }

            groups.add(amount);

            for (int j = groups.size() - 1; j >= 0; j--) {
                mResult = mResult + groups.get(j) + ".";
            }

            mResult = mResult.substring(0, mResult.length() - 1);
        }

        if (isMinus) {
            mResult = "-" + mResult;
        }

        return mResult;
    }
}
