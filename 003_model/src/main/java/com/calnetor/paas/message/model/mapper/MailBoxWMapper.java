/*
 * MyBatis mapper for MailBoxW rows with paged, list and by-id queries filtered by account and
 * status. Its signatures repeat the MailBoxW queries in MailBoxMapper, except that selectMailBox
 * here takes no gtId.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.utility.model.Page;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MailBoxWMapper {

    Page<MailBoxW> selectMailBoxPage(@Param("account") String account, @Param("status") MailBoxW.Status status,
        @Param("order") String order, @Param("isAsc") Boolean isAsc,
        @Param("pageIndex") Integer pageIndex, @Param("pageSize")Integer pageSize);

    /**
     * Filters by startTime and sorts by order and isAsc, returning all matches without paging.
     */
    List<MailBoxW> selectMailBox(@Param("account") String account, @Param("status") MailBoxW.Status status, @Param("startTime") Date startTime,
         @Param("order") String order, @Param("isAsc") Boolean isAsc);

    MailBoxW selectMailBoxById(@Param("account") String account, @Param("mailId") Long mailId);

}
