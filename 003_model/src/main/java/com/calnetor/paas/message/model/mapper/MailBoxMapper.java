/*
 * MyBatis mapper for mailbox records keyed by a Long mailId, with the usual count, delete, insert,
 * select and update calls by primary key or MailBoxExample criteria. It also declares MailBoxW
 * queries filtered by account and status, returning a Page, a list, a single row or a count. These
 * mirror MailBoxWMapper, whose selectMailBox lacks the gtId parameter.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.MailBox;
import com.calnetor.paas.message.model.entity.MailBoxExample;
import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.utility.model.Page;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface MailBoxMapper {
    int countByExample(MailBoxExample example);

    int deleteByExample(MailBoxExample example);

    int deleteByPrimaryKey(Long mailId);

    int insert(MailBox record);

    int insertSelective(MailBox record);

    List<MailBox> selectByExampleWithBLOBsWithRowbounds(MailBoxExample example, RowBounds rowBounds);

    List<MailBox> selectByExampleWithBLOBs(MailBoxExample example);

    List<MailBox> selectByExampleWithRowbounds(MailBoxExample example, RowBounds rowBounds);

    List<MailBox> selectByExample(MailBoxExample example);

    MailBox selectByPrimaryKey(Long mailId);

    int updateByExampleSelective(@Param("record") MailBox record, @Param("example") MailBoxExample example);

    int updateByExampleWithBLOBs(@Param("record") MailBox record, @Param("example") MailBoxExample example);

    int updateByExample(@Param("record") MailBox record, @Param("example") MailBoxExample example);

    int updateByPrimaryKeySelective(MailBox record);

    int updateByPrimaryKeyWithBLOBs(MailBox record);

    int updateByPrimaryKey(MailBox record);

    /**
     * Returns a Page rather than a List; pageIndex and pageSize are passed to the statement as
     * named parameters alongside the sort column and direction.
     */
    Page<MailBoxW> selectMailBoxPage(@Param("account") String account, @Param("status") MailBoxW.Status status,
                                     @Param("order") String order, @Param("isAsc") Boolean isAsc,
                                     @Param("pageIndex") Integer pageIndex, @Param("pageSize") Integer pageSize);

    /**
     * Unlike the paged query, this takes a startTime and a gtId bound and returns a plain list,
     * with order and isAsc naming the sort.
     */
    List<MailBoxW> selectMailBox(@Param("account") String account, @Param("status") MailBoxW.Status status,
                                 @Param("startTime") Date startTime,
                                 @Param("gtId") Long gtId, @Param("order") String order, @Param("isAsc") Boolean isAsc);

    /**
     * Looks a mail up by both account and mailId, so a mail id belonging to another account is
     * filtered by the statement's parameters.
     */
    MailBoxW selectMailBoxById(@Param("account") String account, @Param("mailId") Long mailId);

    /**
     * Takes the MailBoxW form of the record, so this update works on the wider view type rather
     * than MailBox.
     */
    int updateMailBoxW(MailBoxW record);

    /**
     * The boxed Long return allows null, so callers must check it before unboxing.
     */
    Long maxByExample(MailBoxExample example);

    /**
     * Returns Long, unlike countByExample, which returns int.
     */
    Long countMailBoxW(@Param("account") String account, @Param("status") MailBoxW.Status status);
}
