package im.common.applications;

/**
 * This is an annotation used to specify that an option will be checked to
 * ensure that it has an existing directory before handing off the validation.
 */
public @interface ValidateDirectoryExists
{
}
