package kd.di.aiqia.business.job.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Daily prices: dates ("yyyy-MM-dd", oldest first) and the price of each. */
public class AvgPriceOfCustomerMaterialsRespDTO {
    private final List<String> dates = new ArrayList<>();
    private final List<BigDecimal> prices = new ArrayList<>();

    public List<String> getDates() {
        return dates;
    }

    public List<BigDecimal> getPrices() {
        return prices;
    }
}
