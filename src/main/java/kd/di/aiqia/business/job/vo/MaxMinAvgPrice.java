/*
 * Immutable result holding the highest, lowest and mean price, each of which may be null when no
 * prices exist.
 */
package kd.di.aiqia.business.job.vo;

import java.math.BigDecimal;

public class MaxMinAvgPrice {
    private final BigDecimal max;
    private final BigDecimal min;
    private final BigDecimal avg;

    public MaxMinAvgPrice(BigDecimal max, BigDecimal min, BigDecimal avg) {
        this.max = max;
        this.min = min;
        this.avg = avg;
    }

    public BigDecimal getMax() {
        return max;
    }

    public BigDecimal getMin() {
        return min;
    }

    public BigDecimal getAvg() {
        return avg;
    }
}
