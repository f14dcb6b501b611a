/*
 * Shifts dates by a period that sync sets to the gap between the local clock and a given date, and
 * both getDate methods add it once; before any sync the period is zero.
 */
package com.garletia.agent.util.service;

import com.garletia.agent.services.DateService;

import java.util.Date;

import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.joda.time.Period;

@Singleton
@Named("internal.service.date")
public class DefaultDateService implements DateService {

    private Period period = new Period();

    @Override
    public Date getDate() {
        return new DateTime().withPeriodAdded(period, 1).toDate();
    }

    @Override
    public Date getDate(Date date) {
        return new DateTime(date).withPeriodAdded(period, 1).toDate();
    }

    @Override
    public void sync(Date date) {
        DateTime newBaseDate = new DateTime(date);
        // Example: with the clock at 10:00, sync(10:05) stores five minutes, and getDate at 10:10
        // then gives 10:15.
        period = new Period(new DateTime(), newBaseDate);
    }
}
