/*
 * MyBatis mapper for application records keyed by a Long appId, offering count, delete, insert,
 * select and update either by primary key or by an ApplicationInfoExample criteria object. MyBatis
 * binds each method to the mapped statement of the same name, and the int results of the insert,
 * update and delete calls are affected-row counts.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.ApplicationInfo;
import com.calnetor.paas.message.model.entity.ApplicationInfoExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface ApplicationInfoMapper {
    int countByExample(ApplicationInfoExample example);

    int deleteByExample(ApplicationInfoExample example);

    int deleteByPrimaryKey(Long appId);

    int insert(ApplicationInfo record);

    int insertSelective(ApplicationInfo record);

    /**
     * MyBatis applies the RowBounds to this query's result, skipping offset rows and keeping at
     * most limit rows.
     */
    List<ApplicationInfo> selectByExampleWithRowbounds(ApplicationInfoExample example, RowBounds rowBounds);

    List<ApplicationInfo> selectByExample(ApplicationInfoExample example);

    ApplicationInfo selectByPrimaryKey(Long appId);

    int updateByExampleSelective(@Param("record") ApplicationInfo record, @Param("example") ApplicationInfoExample example);

    int updateByExample(@Param("record") ApplicationInfo record, @Param("example") ApplicationInfoExample example);

    int updateByPrimaryKeySelective(ApplicationInfo record);

    int updateByPrimaryKey(ApplicationInfo record);
}
