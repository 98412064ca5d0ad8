/*
 * Maps the numeric codes in service replies to named constants. getResponseCodeByID finds the
 * constant for a number, and any number no constant carries comes back as Unknown.
 */
package com.velnemex.transport;

/**
 * Logical Velnemex Responses
 */
public enum ResponseCode {
    /**
     * Code 0 is the value that FileUploader and Transport treat as success.
     */
    OK(0),

    MissingRequiredParameter(100),
    InvalidParameter(101),

    UnsupportedOperation(160),

    ParameterOutOfAcceptedRange(50103),

    // 5xxxx Customer & Payment Errors
    InvalidPayment(55001), CreditCardChargeFailed(55100),

    // 6xxxx Account Errors
    CreateAccountFailed(65001), CreateAccountContactFailed(65002), InvalidAppKey(65004), InvalidAccountType(65005), DuplicateUserNameUnderAppKey(
            65006), DuplicateAppName(65007), PageSizeExceedsLimit(65008), DeletedAccount(
            65009), InvalidStatus(65010), InvalidSecurityResponse(65011), InvalidUserNameOrPassword(
            65012), DuplicateMasterAccountUserName(65016), PageNumberExceeded(
            65017), InvalidContactParameter(65101), AppNameNotFound(65102), UserNameNotFoundUnderAppKey(
            65103), UserNameNotFound(65104),

    // 7xxxx File/Folder Errors
    FolderNotFound(70001), FileNotFound(70002), PathNotFound(70003), AlreadyExists(
            70004), InvalidPath(70005), DownloadPathNotFound(70006), MetadataDoesNotExist(
            70007), FolderAlreadyExists(70008), PathTooLong(70009), FileFolderNameTooLong(
            70010), ItemAlreadyShared(70012), PathNotShared(70013), NullOrEmptyPath(
            70101), InvalidPathCharacter(70102), InvalidAbsolutePath(70103), InvalidRelativePath(
            70104), FileIntegrityError(70106), InvalidMetadata(70107), RangeNotSatisfiable(
            70108), PathTooShort(70109), FileOffline(70110), InvalidImageDimensions(
            70111), InvalidRotateFlipType(70112), InvalidSearchItem(70113), InvalidFileFolderNameCharacter(
            70114),

    // 8xxxx Authentication & Authorization Errors
    LoginFailed(80001), AccessDenied(80003), InvalidMasterAccountID(80004), InvalidBillableAccountID(
            80005), SessionNotFound(80006), AccountExpired(80007), OutOfBytes(
            80015), OutOfBytesNonOwner(80016), InvalidIPAddress(80018), DownloadFileSizeLimitExceded(
            80019), UploadBandwidthLimitExceeded(80020), StorageLimitExceeded(
            80021), LimitAlreadyExceeded(80022), InvalidAccessToken(80023), InvalidSessionToken(
            80101), ExpiredAccessToken(80102), InvalidDownloadToken(80103),

    // Storage & Miscellaneous Errors
    StorageNotAvailable(85001), ServerNotFound(85003), Configuration(90001), SSLRequired(
            90002),

    Unknown(100001);

    /**
     * The -1 default is always replaced by the constructor, which every constant passes through.
     */
    private int code = -1;

    ResponseCode(int _code)
    { this.code = _code; }

    public int getResponseCode()
    { return this.code; }

    /**
     * Searches the constants in declaration order and returns the first whose code matches, e.g.
     * 70002 gives FileNotFound; an unmatched number such as 12345 gives Unknown, as does 100001,
     * which is Unknown's own code.
     */
    public static ResponseCode getResponseCodeByID(int responseCode)
    {
        for (ResponseCode rc : ResponseCode.values())
        {
            if (rc.getResponseCode() == responseCode)
            { return rc; }
        }
        return Unknown;
    }
}
