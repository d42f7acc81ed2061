package jcc.auth;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapProducer;
import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapSchema;
import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.ProducerCallback;
import org.apache.directory.server.core.schema.bootstrap.ProducerTypeEnum;
import org.apache.directory.shared.ldap.schema.ObjectClassTypeEnum;
import org.apache.directory.shared.ldap.schema.UsageEnum;

/* The "atencc" schema of the CC Authentication Server, loaded by ApacheDS 1.0.2 as a bootstrap
 * schema (conf/adsserver.xml). Only the attribute types and object classes the CC data uses;
 * the entries also carry extensibleObject. The producers the schema has not are taken from the
 * (empty) ones of the collective schema. */
public class ADschema extends AbstractBootstrapSchema
{
	static final String[] STR_ATTRS = {
		"atenCCVersion", "atenCCmodifyTS", "atenCCServerID", "atenCCServerType", "atenCCServerRole",
		"atenCCServerPriority", "atenCCServerIP", "atenCCHttpPort", "atenCCHttpsPort", "atenCCManagePort",
		"atenCCDevicePort", "atenCCViewerPort", "atenCCProxyPort", "atenCCProxyPortFlag", "atenCCMapMethod",
		"atenCCMapAddress", "atenCCMapLongitude", "atenCCMapLatitude", "atenCCSMTPIP", "atenCCSMTPPort",
		"atenCCSMTPacc", "atenCCSMTPpsw", "atenCCSMTPssl", "atenCCSMTPfrom", "atenCCSyslogEnable",
		"atenCCSyslogIP", "atenCCSyslogPort", "atenCCSyslogLang", "atenCCSyslogmsg", "atenCCOOBout",
		"atenCCPreReg", "atenCCDevSync", "atenCCNTPEnable", "atenCCNTPIP1", "atenCCNTPIP2", "atenCCNTPDays",
		"atenCCDeviceType", "atenCCDeviceMAC", "atenCCDeviceOption", "atenCCTrapEmail", "atenCCPNoptIDs",
		"atenCCPNoptSets", "atenCCMacroType", "atenCCMacroPorts", "atenCCdbkeyTP", "atenCCUUID",
		"atenCCAdminIP", "atenCCAdminPort", "atenCCAdminPort2", "atenCCAdminUser", "atenCCAdminPsw",
		"atenCCAdminUserFld", "atenCCAdminPswFld", "atenCCAdminTmout", "atenCCAdminConType",
		"atenCCAdminAuto", "atenCCAdminAutoTm" };
	static final String[] BIN_ATTRS = {
		"atenCCDevicenetsets", "atenCCDevicebldvmsrv", "atenCCUserGpAccessMethod", "atenCCMacroContent" };
	static final String[] CLASSES = { "atenCCServerClass", "atenCCDeviceClass" };
	static final String OID = "2.25.3197146.";

	public ADschema()
	{
		super("uid=admin,ou=system", "atencc", null, new String[] { "system", "core" });
	}

	public String getBaseClassName()
	{
		return ADschema.class.getName() + "$";
	}

	public String getDefaultBaseClassName()
	{
		return "org.apache.directory.server.core.schema.bootstrap.Collective";
	}

	public static class AttributeTypeProducer extends AbstractBootstrapProducer
	{
		public AttributeTypeProducer()
		{
			super(ProducerTypeEnum.ATTRIBUTE_TYPE_PRODUCER);
		}

		public void produce(BootstrapRegistries reg, ProducerCallback cb) throws NamingException
		{
			for (int i = 0; i < STR_ATTRS.length + BIN_ATTRS.length; i++) {
				boolean bin = i >= STR_ATTRS.length;
				String oid = OID + "1." + i;
				BootstrapAttributeType at = newAttributeType(oid, reg);
				at.setNames(new String[] { bin ? BIN_ATTRS[i - STR_ATTRS.length] : STR_ATTRS[i] });
				at.setUsage(UsageEnum.USERAPPLICATIONS);
				at.setCanUserModify(true);
				at.setLength(-1);
				if (bin) {
					at.setEqualityId("octetStringMatch");
					at.setSyntaxId("1.3.6.1.4.1.1466.115.121.1.40");
				} else {
					at.setEqualityId("caseIgnoreMatch");
					at.setSubstrId("caseIgnoreSubstringsMatch");
					at.setSyntaxId("1.3.6.1.4.1.1466.115.121.1.15");
				}
				cb.schemaObjectProduced(this, oid, at);
			}
		}
	}

	public static class ObjectClassProducer extends AbstractBootstrapProducer
	{
		public ObjectClassProducer()
		{
			super(ProducerTypeEnum.OBJECT_CLASS_PRODUCER);
		}

		public void produce(BootstrapRegistries reg, ProducerCallback cb) throws NamingException
		{
			for (int i = 0; i < CLASSES.length; i++) {
				String oid = OID + "2." + i;
				BootstrapObjectClass oc = newObjectClass(oid, reg);
				oc.setNames(new String[] { CLASSES[i] });
				oc.setType(ObjectClassTypeEnum.AUXILIARY);
				oc.setSuperClassIds(new String[] { "top" });
				oc.setMustListIds(new String[] { "cn" });
				cb.schemaObjectProduced(this, oid, oc);
			}
		}
	}
}
