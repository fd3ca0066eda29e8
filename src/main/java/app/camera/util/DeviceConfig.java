/*
 * Holds static device and paper configuration: PaperKind maps integer codes to paper kinds,
 * PaperSize carries fixed size and corner geometry for each kind, and a set of public static
 * fields and constant tables acts as process-wide state that any class can read or overwrite.
 */
package app.camera.util;

import android.graphics.PointF;
import android.os.Build;
import android.util.Size;
import android.util.SizeF;

import app.common.GeometryUtil;

/**
 * This file contains class {@link DeviceConfig} which holds the configuration details available for device
 */

public class DeviceConfig {

    /**
     * Codes run 0 to 3 in declaration order, and codeText keeps the same code as a string.
     */
    public enum PaperKind {
        CHUZEMI(0),KOZEMI(1),SHOZEMI(2),CHUMOSHI(3);
        public Integer code;
        public String codeText;
        PaperKind(int code) {
            this.code=code;
            this.codeText=String.valueOf(code);
        }

        public static PaperKind fromCode(int code)
        {
            for (PaperKind kind : PaperKind.values()) {
                // The boxed code is compared with the autoboxed argument; an unmatched code
                // returns null rather than throwing.
                if(kind.code.equals(code))
                {
                    return kind;
                }
            }
            return null;
        }
    }
    public enum PaperSize{
        /**
         * Border sizes and corner coordinates are all values between 0 and 1; only the CHUMOSHI
         * entry has a fullSize that differs from its cutSize.
         */
        CHUZEMI(new Size(210,292),new Size(1654,2307),new Size(1654,2307),new SizeF(0.03448276f,0.013793103f),new PointF(0.08809524f,0.05102041f),new PointF( 0.08809524f, 0.9455782f ),new PointF( 0.95714283f, 0.96938777f ),new PointF( 0.9095238f, 0.05102041f )),
        KOZEMI(new Size(203,290),new Size(1598,2291),new Size(1598,2291),new SizeF(0.03448276f,0.013793103f),new PointF(0.08809524f,0.05102041f),new PointF( 0.08809524f, 0.9591837f ),new PointF( 0.95714283f, 0.96938777f ),new PointF( 0.9047619f, 0.05102041f )),
        SHOZEMI(new Size(260,400),new Size(2042,3172),new Size(2042,3172),new SizeF(0.026923077f,0.0175f),new PointF(0.052380953f,0.105442174f),new PointF( 0.052380953f, 0.9863946f ),new PointF( 0.96666664f, 0.9863946f),new PointF( 0.96666664f, 0.105442174f)),
        CHUMOSHI(new Size(257,364),new Size(2032,2878),new Size(1811,1811),new SizeF(0.027237354f,0.027237354f),new PointF(0.013618677f,0.013736264f),new PointF( 0.013618677f, 0.98626375f ),new PointF( 0.98638135f, 0.98626375f ),new PointF( 0.98638135f, 0.013736264f ));
        public final Size pageSize,cutSize,fullSize;
        public final SizeF borderSize;
        public final PointF[] corners;
        PaperSize(Size pageSize,Size cutSize,Size fullSize,SizeF borderSize,PointF topLeft, PointF bottomLeft, PointF bottomRight, PointF topRight)
        {
            this.pageSize=pageSize;
            this.cutSize=cutSize;
            this.fullSize=fullSize;
            this.borderSize=borderSize;
            // Corners are stored in the order top-left, bottom-left, bottom-right, top-right, so
            // index 0 is the top-left point.
            this.corners=new PointF[]{topLeft,bottomLeft,bottomRight,topRight};

        }

        public static PaperSize fromKozaCode(String kozaCode)
        {
            // Codes "0" to "3" map to the constants in the same order as PaperKind codes; any
            // other string throws, and a null string throws NullPointerException from the switch.
            switch (kozaCode)
            {
                case "0":
                    return PaperSize.CHUZEMI;
                case "1":
                    return PaperSize.KOZEMI;
                case "2":
                    return PaperSize.SHOZEMI;
                case "3":
                    return PaperSize.CHUMOSHI;

            }
            throw new IllegalArgumentException(GeometryUtil.concatText("Unknown kozaCode : ", kozaCode));
        }
    }

    /**
     * These fields are mutable and shared by the whole process, so a value set in one place is
     * seen everywhere until it is reset.
     */
    public static String brandName = null;
    public static String modelName = null;
    public static String regionName = null;
    public static boolean debugMode = false;
    public static boolean enabled = true;
    public static double scaleFactor = 0;
    public static Boolean isPremium = false;
    public static Boolean hasCamera = false;
    public static int mode = 0;
    public static String serialNumber = null;
    public static String lastCode = null;
    public static int errorCount = 0;
    public static String osVersion = null;
    /**
     * Read once when the class is initialised.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;
    public static double densityValue = 0.0;
    @Deprecated
    public static double legacyValueA=0,legacyValueB=0;
    public static final String[] tabletModelsA = {"TAB-A04-BR3"};
    public static final String[] tabletModelsB = {"TAB-A05-BD"};
    public static final String[] tabletModelsC = {"TAB-A05-BA1"};
    /**
     * Thresholds are in ascending order.
     */
    public static final int[] sizeThresholds={10_000_000,15_000_000,20_000_000};
    public static final int[][] sizeTableA={{1,39,4,18},{1,51,9,18},{1,51,9,18},{1,67,10,18}};
    public static final int[][] sizeTableB={{1,23,4,18},{1,33,5,18}};

}
