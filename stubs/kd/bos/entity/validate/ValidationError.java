// Stand-in for the host platform, written from its callers: one error a validator gave a row.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidationError {

    public enum Level { ERROR, FATAL }

    public final ExtendedDataEntity row;

    public final Level level;

    public final String message;

    public ValidationError(ExtendedDataEntity row, Level level, String message) {
        this.row = row;
        this.level = level;
        this.message = message;
    }
}
