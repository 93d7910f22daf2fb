/*
 * Response holder with a product list, a pay flag, CachBack entries and an untyped list of levels.
 */
package com.brarania.common.model;

import java.util.ArrayList;

public class DoctorProducts {
    public ArrayList<DocProduces> doctor_products;
    public boolean has_order_pay_on;
    public ArrayList<CachBack> un_charge_back_infos;
    /**
     * Raw ArrayList; entries must be cast when read.
     */
    public ArrayList all_product_levels;

}
