/* Stand-in for the platform's expression evaluator. */
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

public final class CalcExprParser {

    private CalcExprParser() {
    }

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext ctx, FunctionManage functions) {
        // The functions argument is ignored here, while the platform's evaluator resolves function
        // calls through it.
        return expr.evaluate(ctx.getRowDataModel());
    }
}
