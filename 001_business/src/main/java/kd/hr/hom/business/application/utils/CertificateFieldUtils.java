/*
 * Holds two fixed lookup tables that map a certificate type to a CertificateField built from two
 * image paths under /images/pc/cardbackground/, where the second path is null for several types.
 * CERTIFICATE_IMAGE_MAP is keyed by Long constants from HcfCanCreConstants, and
 * CERTIFICATE_ID_IMAGE_MAP is keyed by string codes. Both tables list the same nine image pairs in
 * the same order, and the constants' names carry the same numbers as the string keys. Both are
 * Guava ImmutableMaps, so they iterate in insertion order, reject changes at runtime, and fail
 * during class initialization if a key is repeated in a builder. Calling get with an unlisted key
 * returns null.
 */
package kd.hr.hom.business.application.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.entity.CertificateField;

/**
 * 证件映射关系定义
 **/
public class CertificateFieldUtils {

    /**
     * 基础资料证件
     */
    public static final Map<Long, CertificateField> CERTIFICATE_IMAGE_MAP =
            new ImmutableMap.Builder<Long, CertificateField>()
            //港澳居住证
            .put(HcfCanCreConstants.NUMBER_1030_S_ID, new CertificateField("/images/pc/cardbackground/hr_gajzz_200_128.png", "/images/pc/cardbackground/hr_gazmbm_200_128.png"))
            // 台湾居住证
            .put(HcfCanCreConstants.NUMBER_1040_S_ID, new CertificateField("/images/pc/cardbackground/hr_twjzz_200_128.png", "/images/pc/cardbackground/hr_twzmbm_200_128.png"))
            // 军官证
            .put(HcfCanCreConstants.NUMBER_1080_S_ID, new CertificateField("/images/pc/cardbackground/hr_jgz_200_128.png", null))
            // 往来港澳通行证
            .put(HcfCanCreConstants.NUMBER_1090_S_ID, new CertificateField("/images/pc/cardbackground/hr_wlgatxz_200_128.png", "/images/pc/cardbackground/hr_gazmbm_200_128.png"))
            // 往来台湾通行证
            .put(HcfCanCreConstants.NUMBER_1100_S_ID, new CertificateField("/images/pc/cardbackground/hr_wltwtxz_200_128.png", "/images/pc/cardbackground/hr_twzmbm_200_128.png"))
            .put(HcfCanCreConstants.NUMBER_1110_S_ID, new CertificateField("/images/pc/cardbackground/hr_jsz_200_128.png", null))
            // 外国人工作证A
            .put(HcfCanCreConstants.NUMBER_1120_S_ID, new CertificateField("/images/pc/cardbackground/hr_wgrgzza_200_128.png", null))
            // 外国人工作证B
            .put(HcfCanCreConstants.NUMBER_1130_S_ID, new CertificateField("/images/pc/cardbackground/hr_wgrgzzb_200_128.png", null))
            // 外国人工作证C
            .put(HcfCanCreConstants.NUMBER_1140_S_ID, new CertificateField("/images/pc/cardbackground/hr_wgrgzzc_200_128.png", null))
            .build();
    /**
     * Same entries as the map above, keyed by the string code. For example, "1090" gives the same
     * pair as NUMBER_1090_S_ID, so an entry changed in one table has to be changed in the other to
     * keep them in step.
     */
    public static final Map<String, CertificateField> CERTIFICATE_ID_IMAGE_MAP =
            new ImmutableMap.Builder<String, CertificateField>()
                    //港澳居住证
                    .put("1030", new CertificateField("/images/pc/cardbackground/hr_gajzz_200_128.png", "/images/pc/cardbackground/hr_gazmbm_200_128.png"))
                    // 台湾居住证
                    .put("1040", new CertificateField("/images/pc/cardbackground/hr_twjzz_200_128.png", "/images/pc/cardbackground/hr_twzmbm_200_128.png"))
                    // 军官证
                    .put("1080", new CertificateField("/images/pc/cardbackground/hr_jgz_200_128.png", null))
                    // 往来港澳通行证
                    .put("1090", new CertificateField("/images/pc/cardbackground/hr_wlgatxz_200_128.png", "/images/pc/cardbackground/hr_gazmbm_200_128.png"))
                    // 往来台湾通行证
                    .put("1100", new CertificateField("/images/pc/cardbackground/hr_wltwtxz_200_128.png", "/images/pc/cardbackground/hr_twzmbm_200_128.png"))
                    .put("1110", new CertificateField("/images/pc/cardbackground/hr_jsz_200_128.png", null))
                    // 外国人工作证A
                    .put("1120", new CertificateField("/images/pc/cardbackground/hr_wgrgzza_200_128.png", null))
                    // 外国人工作证B
                    .put("1130", new CertificateField("/images/pc/cardbackground/hr_wgrgzzb_200_128.png", null))
                    // 外国人工作证C
                    .put("1140", new CertificateField("/images/pc/cardbackground/hr_wgrgzzc_200_128.png", null))
                    .build();
}
