/*
 * Pricing options holder with the offered scales and durations, a unit price, and price entries
 * each tied to one scale and duration.
 */
package com.rensaza.taskplus.model;

import java.util.List;

public class TeamStandard
{
    public List<StandardPrice> StandardPrices;

    public Integer[] Scales;

    public double UnitPrice;

    public Integer[] Durations;

    public class StandardPrice
    {
        public double Price;

        public Integer Scale;

        public Integer Duration;
    }
}
