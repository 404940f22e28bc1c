package kd.di.aiqia.business.job;

import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;

/**
 * The daily average prices of a customer's materials (aiqa_avgprice_cusmats).
 */
public interface AvgPriceOfCustomerMaterialsService {

    /** The daily prices of the span, days such as "last_7_days" (today and the six days before). */
    AvgPriceOfCustomerMaterialsRespDTO queryAvgPriceOfCustomerMaterials(String days, long customerId, long materialId);

    MaxMinAvgPrice getMaxMinAvgPrice(long customerId, long materialId);
}
