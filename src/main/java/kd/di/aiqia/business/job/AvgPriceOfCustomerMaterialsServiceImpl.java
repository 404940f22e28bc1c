/*
 * Reads precomputed daily average prices for a customer and material pair from
 * aiqa_avgprice_cusmats. Both queries share the customer and material filter. The trend query adds
 * a calendar-day window from startOfDay and returns dates and prices as parallel lists. The
 * statistics query reduces every stored daily price to its maximum, minimum and rounded mean.
 */
package kd.di.aiqia.business.job;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;
import kd.di.aiqia.common.utils.DateUtil;

public class AvgPriceOfCustomerMaterialsServiceImpl implements AvgPriceOfCustomerMaterialsService {

    public static final String ENTITY = "aiqa_avgprice_cusmats";

    /**
     * This is public and static so that other code can select the same customer and material rows.
     */
    public static QFilter filter(long customerId, long materialId) {
        return new QFilter("customerid", "=", customerId).and("materialid", "=", materialId);
    }

    /**
     * The result is midnight in the JVM's default zone, offset by the given number of days from
     * today. For example, -6 gives six days ago at 00:00 and 1 gives tomorrow at 00:00.
     */
    private static Date startOfDay(long daysFromToday) {
        return Date.from(LocalDate.now().plusDays(daysFromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public AvgPriceOfCustomerMaterialsRespDTO queryAvgPriceOfCustomerMaterials(String days, long customerId, long materialId) {
        // Every digit in the text is kept and joined, so "last_7_days" gives 7. Text with no digit
        // throws NumberFormatException.
        int count = Integer.parseInt(days.replaceAll("\\D", ""));
        // The window runs from midnight count−1 days ago up to, but not including, tomorrow's
        // midnight. With count 7 that covers today and the six days before, and a count of 0 gives
        // an empty window.
        QFilter filter = filter(customerId, materialId).and("bizdate", ">=", startOfDay(1 - count)).and("bizdate", "<", startOfDay(1));
        AvgPriceOfCustomerMaterialsRespDTO dto = new AvgPriceOfCustomerMaterialsRespDTO();
        // Rows are ordered by bizdate, so both lists run oldest first and match index by index.
        // Days without a row are simply absent, not filled with zero.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "bizdate,priceandtaxavg", filter.toArray(), "bizdate")) {
            dto.getDates().add(DateUtil.convert(row.getDate("bizdate"), DateUtil.DATE_PATTERN));
            dto.getPrices().add(row.getBigDecimal("priceandtaxavg"));
        }
        return dto;
    }

    /** The highest, lowest and mean (2 decimals) of all the daily prices; all null when there are none. */
    @Override
    public MaxMinAvgPrice getMaxMinAvgPrice(long customerId, long materialId) {
        List<BigDecimal> prices = QueryServiceHelper.query(ENTITY, "priceandtaxavg", filter(customerId, materialId).toArray())
                .stream().map(r -> r.getBigDecimal("priceandtaxavg")).collect(Collectors.toList());
        // The mean is the sum divided by the count at scale 2, HALF_UP. For example, 10, 11 and 11
        // give 32/3 = 10.67.
        BigDecimal avg = prices.isEmpty() ? null
                : prices.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(prices.size()), 2, RoundingMode.HALF_UP);
        // compareTo ignores scale, so 1.0 and 1.00 count as equal when picking the extremes.
        return new MaxMinAvgPrice(prices.stream().max(BigDecimal::compareTo).orElse(null), prices.stream().min(BigDecimal::compareTo).orElse(null), avg);
    }
}
