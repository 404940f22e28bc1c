/*
 * Manages bd_customer records for the chat. It creates customers, searches them by name with
 * paging, and renders a search as a robot chat message. It also splits one free-text line into
 * name, mobile number and address. The message form reuses the paged search with a fixed first
 * page of ten, and every stored row is turned into a Customer through the same private mapper.
 */
package kd.di.aiqia.business.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.customer.Customer;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.StringUtil;

/** Customers (bd_customer) of the chat. */
public class CustomerService {

    /**
     * These are the fields loaded for each customer; toCustomer reads them together with id.
     */
    private static final String FIELDS = "name,number,bizpartner_phone,bizpartner_address";
    /**
     * Matches eleven digits, where the first is 1 and the second is 3 to 9. For example,
     * "13812345678" matches but "12812345678" does not.
     */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * A blank name is rejected. The name is trimmed, while phone and address are stored as given
     * and may be null. The number is "C" plus the generated global id, so id 42 gives "C42", and
     * the returned Customer is built from the same in-memory object that was saved.
     */
    public Customer createCustomer(String name, String phone, String address) {
        if (StringUtil.isBlank(name)) {
            throw new KDBizException("customer name is empty");
        }
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        long id = DBServiceHelper.genGlobalLongId();
        customer.set("id", id);
        customer.set("name", name.trim());
        customer.set("number", "C" + id);
        customer.set("bizpartner_phone", phone);
        customer.set("bizpartner_address", address);
        customer.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{customer});
        return toCustomer(customer);
    }

    /** Customers whose name contains the text; pageNo counts from 1. */
    public PageData<Customer> queryCustomer(String name, int pageNo, int pageSize) {
        // The name is wrapped in % on both sides to give a contains-match. The same filter array
        // is used for the page and for the count, so the total describes the same set as the rows.
        QFilter[] filters = new QFilter("name", "like", "%" + ConvertUtil.toString(name) + "%").toArray();
        List<Customer> rows = new ArrayList<>();
        // pageNo 1 becomes page index 0, and 0 or any negative pageNo is clamped to the first
        // page. Rows come newest first by createtime.
        for (DynamicObject c : BusinessDataServiceHelper.load("bd_customer", FIELDS, filters, "createtime desc", Math.max(pageNo - 1, 0), pageSize)) {
            rows.add(toCustomer(c));
        }
        // The total is the size of a separate id query over every matching customer, not the size
        // of this page.
        return new PageData<>(rows, QueryServiceHelper.query("bd_customer", "id", filters).size(), pageNo, pageSize);
    }

    /** A robot message (of no conversation) listing the first 10 customers whose name contains the text. */
    public MessageData queryCustomer(String name) {
        StringBuilder text = new StringBuilder("Customers:");
        // With no hits the text is only the header line.
        for (Customer c : queryCustomer(name, 1, 10).getRows()) {
            // Empty parts are dropped before joining, so a customer with no phone shows as "name,
            // address" with no doubled comma.
            text.append('\n').append(Stream.of(c.getName(), c.getPhone(), c.getAddress()).filter(StringUtil::isNotEmpty).collect(Collectors.joining(", ")));
        }
        // No conversation id or message id is set here, so the caller decides where the message
        // belongs.
        MessageData data = new MessageData();
        data.setRole(MessageData.ROLE_ROBOT);
        data.setMsg(Collections.singletonList(MessageManager.text(text.toString())));
        data.setTime(DateUtil.convert(new Date()));
        return data;
    }

    /** "company mobile address" → a customer; without a mobile number the whole line is the name. */
    public Customer parseInput(String input) {
        Customer customer = new Customer();
        String text = ConvertUtil.toString(input).trim();
        Matcher m = MOBILE.matcher(text);
        // The first match anywhere in the line splits it. Given "Acme Ltd 13812345678 North Road
        // 5", the name is "Acme Ltd", the phone is the number and the address is "North Road 5".
        // If the number comes first, the name is empty.
        if (m.find()) {
            customer.setName(text.substring(0, m.start()).trim());
            customer.setPhone(m.group());
            customer.setAddress(text.substring(m.end()).trim());
        } else {
            customer.setName(text);
        }
        return customer;
    }

    /**
     * id is read as a long and the other fields as strings, with no conversion of empty values.
     */
    private static Customer toCustomer(DynamicObject row) {
        Customer c = new Customer();
        c.setId(row.getLong("id"));
        c.setName(row.getString("name"));
        c.setNumber(row.getString("number"));
        c.setPhone(row.getString("bizpartner_phone"));
        c.setAddress(row.getString("bizpartner_address"));
        return c;
    }
}
