/*
 * Parses a subscription condition's "days" JSON array of weekday names into DayInWeek values,
 * matching names case-insensitively and keeping the array's order.
 */
package com.lorvivel.android.object.subscriptioncondition;

import com.lorvivel.wtf.SubscriptionCondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionConditionDay
  extends SubscriptionCondition
{
  public final ArrayList<DayInWeek> days = new ArrayList();
  
  public SubscriptionConditionDay(JSONObject json)
    throws JSONException
  {
    JSONArray daysArray = json.getJSONArray("days");
    if (daysArray != null)
    {
      int i = 0;
      for (;;)
      {
        if (i >= daysArray.length()) {
          break;
        }
        String str = daysArray.getString(i);
        // Each string is compared ignoring case against the seven English day names, e.g.
        // ["Monday","FRIDAY","holiday"] yields [Monday, Friday] with nothing for "holiday"; a
        // repeated name is added again, so days may hold duplicates.
        if ("sunday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Sunday);
        } else if ("monday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Monday);
        } else if ("tuesday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Tuesday);
        } else if ("wednesday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Wednesday);
        } else if ("thursday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Thursday);
        } else if ("friday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Friday);
        } else if ("saturday".equalsIgnoreCase(str)) {
          days.add(DayInWeek.Saturday);
        }
        i++;
      }
    }
  }
  
  public static enum DayInWeek
  {
    /**
     * Declared Sunday first, so ordinal 0 is Sunday and 6 is Saturday.
     */
    Sunday,  Monday,  Tuesday,  Wednesday,  Thursday,  Friday,  Saturday;
    
    private DayInWeek() {}
  }
}
