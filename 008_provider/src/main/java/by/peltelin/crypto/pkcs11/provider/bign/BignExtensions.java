package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Vendor-defined PKCS#11 numbers. Key types (CKK), attributes (CKA) and mechanisms (CKM) are
 * separate namespaces, so equal values do not clash: CKK_BELT, CKA_KEY_GENERATION_UTC and
 * CKM_BELT_KEY_GEN are all 0x8E100001. Never pass a constant where another namespace is expected.
 * C_BY_BASE has the high bit set, which puts it in the vendor-defined range from 0x80000000. As a
 * Java int it is negative (-1911554048), so widening to long sign-extends it unless it is masked
 * with 0xFFFFFFFFL. Offsets up to 0x2B stay within the low byte.
 */
public interface BignExtensions
{
    /**
     * Базовое значение для определения типов ключей и операций.
     * <p>
     *  <b>0x8E 10 00 00</b>
     */
    static final int C_BY_BASE = 0x8E100000;

    //
    // Типы ключей и симметричные алгоритмы (режимы)
    //

    /**
     * Ключ алгоритма белорусского блочного алгоритма шифрования и MIC
     * (СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 01</b>
     */
    static final int CKK_BELT = C_BY_BASE + 0x1;

    /**
     * Ключ алгоритма блочного шифрования ГОСТ 28147-89 и MAC (ГОСТ 28147-89).
     * <p>
     *  <b>0x8E 10 00 02</b>
     */
    static final int CKK_GOST_28147_89 = C_BY_BASE + 0x2;

    //
    // Ключевые пары
    //

    /**
     * Ключ алгоритма открытого ключа (СТБ 34.101.45-2013) на базе эллиптических кривых.
     * <p>
     *  <b>0x8E 10 00 03</b>
     */
    static final int CKK_BIGN = C_BY_BASE + 0x3;

    /**
     * Ключевые пары для создания электронной подписи (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 04</b>
     */
    static final int CKK_BDS = C_BY_BASE + 0x4;

    /**
     * Ключевые пары для создания ЭЦП (СТБ 34.101.45-2013), в секретных
     * ключах которых содержатся значения соответствующих открытых ключей
     * (ключ K_Q).
     * <p>
     *  <b>0x8E 10 00 05</b>
     */
    static final int CKK_BDS_WITH_HASH = C_BY_BASE + 0x5;

    /**
     * Ключевые пары для формирования согласованного ключа (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 06</b>
     */
    static final int CKK_BDH = C_BY_BASE + 0x6;

    /**
     * Retired key type. The value 0x8E100007 stays taken here so that no new key type reuses it.
     */
    @Deprecated
    static final int CKK_BDS_BDH = C_BY_BASE + 0x7;

    /**
     * Ключевые пары для создания ЭЦП, в секретных ключах которых
     * содержатся значения соответствующих открытых ключей (ключ K_Q)
     * и значение открытого ключа согласования ключа (ключ Y).
     * <p>
     *  <b>0x8E 10 00 08</b>
     */
    static final int CKK_COMPOUND_BDS_WITH_HASH = C_BY_BASE + 0x8;

    /**
     * Ключевые пары для создания ЭЦП, в секретных ключах которых
     * содержатся значения соответствующих открытых ключей (ключ Y).
     * <p>
     *  <b>0x8E 10 00 09</b>
     */
    static final int CKK_COMPOUND_BDS = C_BY_BASE + 0x9;

    //
    // Атрибуты ключей
    //

    /**
     * Дата время создания ключа
     * C_BASE CKA.
     * <p>
     *  <b>0x8E 10 00 01</b>
     */
    static final int CKA_KEY_GENERATION_UTC = C_BY_BASE + 0x1;

    /**
     * ASN1 структура параметров ключа
     * C_BASE CKA.
     * <p>
     *  <b>0x8E 10 00 02</b>
     */
    static final int CKA_PK_PARAMS = C_BY_BASE + 0x2;

    /**
     * Sblock значение compound ключа
     * C_BASE CKA.
     * <p>
     *  <b>0x8E 10 00 03</b>
     */
    static final int CKA_SBLOCK = C_BY_BASE + 0x3;

    /**
     * BDS составной закрытый ключ
     * C_BASE CKA.
     * <p>
     *  <b>0x8E 10 00 04</b>
     */
    static final int CKA_COMPOUND_VALUE = C_BY_BASE + 0x4;

    /**
     * Признак возможности копирования объекта функцией C_CopyObject
     */
    static final int CKA_COPYABLE = 0x0171;

    //
    // Mechanisms для секретных ключей
    //

    /**
     * Генерация ключей алгоритма шифрования СТБ 34.101.31-2007.
     * <p>
     *  <b>0x8E 10 00 01</b>
     */
    static final int CKM_BELT_KEY_GEN = C_BY_BASE + 0x1;

    /**
     * Реализация режима ECB алгоритма шифрования СТБ 34.101.31-2007.
     * <p>
     *  <b>0x8E 10 00 02</b>
     */
    static final int CKM_BELT_ECB = C_BY_BASE + 0x2;

    /**
     * Реализация режима CBC алгоритма шифрования.
     * <p>
     *  <b>0x8E 10 00 03</b>
     */
    static final int CKM_BELT_CBC = C_BY_BASE + 0x3;

    /**
     * Реализация режима CFB алгоритма шифрования.
     * <p>
     *  <b>0x8E 10 00 04</b>
     */
    static final int CKM_BELT_CFB = C_BY_BASE + 0x4;

    /**
     * Реализация режима CTR алгоритма шифрования.
     * <p>
     *  <b>0x8E 10 00 05</b>
     */
    static final int CKM_BELT_CTR = C_BY_BASE + 0x5;

    /**
     * Режим MAC алгоритма шифрования.
     * <p>
     *  <b>0x8E 10 00 06</b>
     */
    static final int CKM_BELT_MAC = C_BY_BASE + 0x6;

    /**
     * Защита данных на ключах алгоритма шифрования (СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 07</b>
     */
    static final int CKM_BELT_DATA_WRAP = C_BY_BASE + 0x7;

    /**
     * Зашифрование ключей алгоритма шифрования (СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 08</b>
     */
    static final int CKM_BELT_KEY_WRAP = C_BY_BASE + 0x8;

    /**
     * These are declared out of numeric order: 0x8E100025 and 0x8E100026 sit between 0x24 and 0x27
     * further down, and 0x22 is not used. Check the whole list before picking a new offset.
     */
    static final int CKM_BELT_ECB_WITH_CACHE = C_BY_BASE + 0x25;
    static final int CKM_BELT_CBC_WITH_CACHE = C_BY_BASE + 0x26;

    /**
     * Генерация ключей алгоритма шифрования и MAC (ГОСТ 28147-89).
     * <p>
     *  <b>0x8E 10 00 09</b>
     */
    static final int CKM_GOST_28147_89_KEY_GEN = C_BY_BASE + 0x9;

    /**
     * Шифрование (зашифрование и расшифрование) в режиме простой замены
     * алгоритма шифрования по ГОСТ 28147-89.
     * <p>
     *  <b>0x8E 10 00 0A</b>
     */
    static final int CKM_GOST_28147_89_ECB = C_BY_BASE + 0xA;

    /**
     * Шифрование (зашифрование и расшифрование) в режиме простой замены
     * алгоритма шифрования по ГОСТ 28147-89 с использованием padding.
     * <p>
     *  <b>0x8E 10 00 0B</b>
     */
    static final int CKM_GOST_28147_89_ECB_PAD = C_BY_BASE + 0xB;

    /**
     * Шифрование (зашифрование и расшифрование) в режиме гаммирования
     * алгоритма шифрования по ГОСТ 28147-89.
     * <p>
     *  <b>0x8E 10 00 0C</b>
     */
    static final int CKM_GOST_28147_89_CTR = C_BY_BASE + 0xC;

    /**
     * Шифрование (зашифрование и расшифрование) в режиме гаммирования
     * с обратной связью алгоритма шифрования по ГОСТ 28147-89.
     * <p>
     *  <b>0x8E 10 00 0D</b>
     */
    static final int CKM_GOST_28147_89_CFB = C_BY_BASE + 0xD;

    /**
     * Режим выработки имитовставки (MAC) алгоритма шифрования по ГОСТ 28147-89.
     * <p>
     *  <b>0x8E 10 00 0E</b>
     */
    static final int CKM_GOST_28147_89_MAC = C_BY_BASE + 0xE;

    /**
     * Зашифрование ключей алгоритма блочного шифрования по ГОСТ 28147-89.
     * <p>
     *  <b>0x8E 10 00 0F</b>
     */
    static final int CKM_GOST_28147_89_KEY_WRAP = C_BY_BASE + 0xF;

    //
    // Mechanisms хеширования
    //

    /**
     * Алгоритм хэширования BHF.
     * <p>
     *  <b>0x8E 10 00 10</b>
     */
    static final int CKM_BHF = C_BY_BASE + 0x10;

    /**
     * Cтойкий алгоритм хэширования (СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 11</b>
     */
    static final int CKM_BELT_HASH = C_BY_BASE + 0x11;

    /**
     * HMAC на основе алгоритма хэширования (СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 12</b>
     */
    static final int CKM_BELT_HMAC = C_BY_BASE + 0x12;

    //
    // Mechanisms для ключевых пар и размещения ключа
    //

    /**
     * Генерация ключевой пары на базе эллиптических кривых
     * (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 13</b>
     */
    static final int CKM_BIGN_KEY_PAIR_GEN = C_BY_BASE + 0x13;

    /**
     * Создание ЭЦП на базе эллиптических кривых (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 14</b>
     */
    static final int CKM_BIGN = C_BY_BASE + 0x14;

    /**
     * Алгоритм БИГН с белорусским алгоритмом хэширования Bign-with-HBelt.
     * <p>
     *  <b>0x8E 10 00 15</b>
     */
    static final int CKM_BIGN_WITH_HBELT = C_BY_BASE + 0x15;

    /**
     * Зашифрование ключей на базе эллиптических кривых (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 16</b>
     */
    static final int CKM_BIGN_KEY_WRAP = C_BY_BASE + 0x16;

    /**
     * Генерация ключевой пары для создания ЭЦП (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 17</b>
     */
    static final int CKM_BDS_KEY_PAIR_GEN = C_BY_BASE + 0x17;

    /**
     * Алгоритм формирования ЭЦП в соответствии СТБ 34.101.45-2013.
     * <p>
     *  <b>0x8E 10 00 18</b>
     */
    static final int CKM_BDS = C_BY_BASE + 0x18;

    /**
     * Генерация ключевой пары для создания ЭЦП, в секретных ключах которых
     * содержатся значения соответствующих открытых ключей (ключ K_Q)
     * (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 19</b>
     */
    static final int CKM_BDS_WITH_HASH_KEY_PAIR_GEN = C_BY_BASE + 0x19;

    /**
     * Алгоритм БДС с электронной подписью с HBelt (в соответствии
     * c СТБ 34.101.45-2013 и СТБ 34.101.31-2007).
     * <p>
     *  <b>0x8E 10 00 1A</b>
     */
    static final int CKM_BDS_WITH_BELT_HASH = C_BY_BASE + 0x1A;

    /**
     * Алгоритм БДС с хэшированием по алгоритму BHF.
     * <p>
     *  <b>0x8E 10 00 1B</b>
     */
    static final int CKM_BDS_WITH_BHF = C_BY_BASE + 0x1B;

    /**
     * Генерация ключевой пары для формирования согласованного ключа (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 1C</b>
     */
    static final int CKM_BDH_KEY_PAIR_GEN = C_BY_BASE + 0x1C;

    /**
     * Протокол согласования ключа без подтверждения ключевой информации
     * (в соответствии с СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 1D</b>
     */
    static final int CKM_BDH_NOAUTH = C_BY_BASE + 0x1D;

    /**
     * Протокол согласования ключа с подтверждением ключевой информации (в соответствии
     * с СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 1E</b>
     */
    static final int CKM_BDH_AUTH = C_BY_BASE + 0x1E;

    /**
     * Протокол выработки секретного ключа с использованием односторонней
     * функции преобразования открытого ключа (в соответствии с
     * СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 1F</b>
     */
    static final int CKM_BDH_ONESIDE = C_BY_BASE + 0x1F;

    /**
     * Зашифрование ключей на основе согласованного ключа.
     * <p>
     *  <b>0x8E 10 00 20</b>
     */
    static final int CKM_BDH_KEY_WRAP = C_BY_BASE + 0x20;

    /**
     * Генерация пары ключей для алгоритма выработки ЭЦП (в соответствии с СТБ 34.101.45-2013),
     * в секретных ключах которых содержатся значения открытых ключей
     * согласования ключей (ключ K_Y).
     * <p>
     *  <b>0x8E 10 00 21</b>
     */
    static final int CKM_COMPOUND_BDS_WITH_HASH_KEY_PAIR_GEN = C_BY_BASE + 0x21;

    /**
     * Механизм, обеспечивающий хранение общего секрета BDH в виде секретного ключа, указанного пользователем,
     * на основе которого клиент и сервер вырабатывают основной ключ шифрования TLS.
     * 0x8E 10 00 23
     */
    static final int CKM_AVTLS_BDH_MASTER_KEY_DERIVE = C_BY_BASE + 0x23;

    /**
     * Механизм, обеспечивающий генерацию ключа шифрования и ключа MAC,
     * используемых для защиты TLS соединения.
     * 0x8E 10 00 24
     */
    static final int CKM_AVTLS_KEY_AND_MAC_DERIVE = C_BY_BASE + 0x24;

    /**
     * Механизм PBE на основе алгоритма belt.
     * <p>
     *  <b>0x8E 10 00 27</b>
     */
    static final int CKM_PBE_BELT_MD = C_BY_BASE + 0x27;

    /**
     * Дополнительный OID для генерации симметричных ключей
     * 0x8E 10 00 28
     */
    static final int CKM_BEL_PBKDF = C_BY_BASE + 0x28;

    /**
     * Генерация ключевой пары для создания ЭЦП, в секретных ключах которых
     * содержатся значения соответствующих открытых ключей (ключ Y)
     * (СТБ 34.101.45-2013).
     * <p>
     *  <b>0x8E 10 00 29</b>
     */
    static final int CKM_COMPOUND_BDS_KEY_PAIR_GEN = C_BY_BASE + 0x29;

    /**
     * Зашифрование закрытого ключа.
     * 0x8E 10 00 2A
     */
    static final int CKM_BEL_PRIVATE_KEY_WRAP = C_BY_BASE + 0x2A;

    /**
     * Шифрование и имитозащита TLS на основе belt в режиме CTR.
     * <p>
     *  <b>0x8E 10 00 2B</b>
     */
    static final int CKM_TLS_BELT_CTR_MAC = C_BY_BASE + 0x2B;

    //
    // Механизмы ТК 26
    //

    static final int CK_VENDOR_PKCS11_RU_TEAM_TC26 = 0xD4321000;

    /**
     * The TC26 block has its own vendor base and decimal offsets: 0xD4321000 + 18 = 0xD4321012. It
     * is also negative as an int.
     */
    static final int CKM_GOSTR3411_12_256 = CK_VENDOR_PKCS11_RU_TEAM_TC26 + (18);

    /**
     * 0xD4321000 + 19 = 0xD4321013.
     */
    static final int CKM_GOSTR3411_12_512 = CK_VENDOR_PKCS11_RU_TEAM_TC26 + (19);
}
