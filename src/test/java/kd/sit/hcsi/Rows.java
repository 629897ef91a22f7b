/*
 * Test helpers that empty every listed entity, build and store rows from name/value pairs, look
 * rows up, count them, make dates and options, and run an operation with a plugin and validators
 * through OperationServiceHost. The tests shown call clear first so each starts from empty tables,
 * seed rows with save, then run and turn the errors into text with texts.
 */
package kd.sit.hcsi;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationServiceHost;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationError;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Seeds rows in the host stand-in's store and runs operations the way the host does.
 */
public final class Rows {

    /**
     * The entities that clear empties; rows of an entity missing from this list stay between
     * tests.
     */
    private static final List<String> ENTITIES = Arrays.asList("hcsi_sinsurtask", "hcsi_calperson", "hcsi_sinsuradjdata",
            "hcsi_sinsuradjrec", "hcsi_sinsurgenrecord", "hcsi_sinsurgendetail", "hcsi_sinsurfile", "hcsi_sinsurperson",
            "hrpi_person", "hrpi_percre", "hrpi_employee", "sitbs_welfarepayer", "hcsi_sinsurfilestd", "hcsi_sinsurstd",
            "sitbs_welfaretype");

    public static void clear() {
        // An empty filter array puts no condition on the delete, just as count uses it to reach
        // every row.
        ENTITIES.forEach(entity -> new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[0]));
    }

    /** A row of the entity with the id and the field/value pairs, not stored. */
    public static DynamicObject row(String entityName, long id, Object... fieldValues) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", id);
        return set(row, fieldValues);
    }

    /** Sets the field/value pairs on the row, later pairs over earlier ones, and returns it. */
    public static DynamicObject set(DynamicObject row, Object... fieldValues) {
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** The same row, stored. */
    public static DynamicObject save(String entityName, long id, Object... fieldValues) {
        DynamicObject row = row(entityName, id, fieldValues);
        new HRBaseServiceHelper(entityName).saveOne(row);
        return row;
    }

    public static DynamicObject find(String entityName, long id) {
        return new HRBaseServiceHelper(entityName).queryOne("id", new QFilter("id", "=", id).toArray());
    }

    public static int count(String entityName) {
        return new HRBaseServiceHelper(entityName).query("id", new QFilter[0]).length;
    }

    public static Date date(int year, int month, int day) {
        // Calendar months start at 0, so date(2024, 3, 1) builds GregorianCalendar(2024, 2, 1),
        // midnight on 1 March 2024 in the default time zone.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = new OperateOption();
        // Same pair rule as set: option("isimport", "1") sets one variable.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    public static List<ValidationError> run(String entityKey, String operateKey, OperateOption option,
                                            AbstractOperationServicePlugIn plugIn, List<AbstractValidator> validators,
                                            DynamicObject... rows) {
        // The operation name passed is 保存 for every operate key.
        return OperationServiceHost.run(entityKey, operateKey, "保存", option, plugIn, validators, rows);
    }

    /** Each error as "LEVEL id: message", in the order given. */
    public static List<String> texts(List<ValidationError> errors) {
        // getBillPkId gives the row's id, so a fatal error on file 2 reads FATAL 2: followed by
        // the message.
        return errors.stream().map(error -> error.level + " " + error.row.getBillPkId() + ": " + error.message)
                .collect(Collectors.toList());
    }
}
