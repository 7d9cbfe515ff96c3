package com.mimedex.common.logging.impl;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.util.Base64Coder;

/**
 * A utility class, providing logging param convertors.
 */
public class ParamConvertors
{
    /**
     * Default param convertor, ie, returns params as they are.
     */
    public static final LLogger.ParamConvertor DEFAULT_PARCONV = new LLogger.ParamConvertor ()
    {
        public Object[] convert (Object[] params)
        {
            return params;
        }
    };

    /**
     * A param convertor which converts byte[] param values into Base64 encoded values.
     */
    public static final LLogger.ParamConvertor BASE64_PARCONV = new LLogger.ParamConvertor ()
    {
        public Object[] convert (Object[] params)
        {
            if (params != null)
            {
                final int ARR_LENGTH = params.length;

                for (int i = 0; i < ARR_LENGTH; i++)
                {
                    if (params[i] instanceof byte[])
                    {
                        params[i] = new String (Base64Coder.encode ((byte[])params[i], false));
                    }
                }
            }

            return params;
        }
    };

    /**
     * A param convertor which converts byte[] param values into HEX values.
     */
    public static final LLogger.ParamConvertor HEX_PARCONV = new LLogger.ParamConvertor ()
    {
        public Object[] convert (Object[] params)
        {
            if (params != null)
            {
                final int ARR_LENGTH = params.length;

                for (int i = 0; i < ARR_LENGTH; i++)
                {
                    if (params[i] instanceof byte[])
                    {
                        params[i] = LUtils.bytesToHex ((byte[])params[i], ":", true);
                    }
                }
            }

            return params;
        }
    };
}
