package com.belraria.pim;

import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.wibozi.contacted.ContactedConfig;
import com.wibozi.contacted.ContactedInfo;

import java.util.List;

public abstract class ContactQueryHelper {
    /**
     * Joins the py4Name and py4Company columns of ContactedInfo so that conditions built below can
     * refer to them.
     */
    public static SqlFind joinContactedInfo(SqlFind query) {
        SqlFind<ContactedInfo> ciQuery = Sql.all(ContactedInfo.class);
        return Sql.join(query, ciQuery.slices("py4Name", "py4Company"));
    }

    public static void appendWhereForNameSearch(StringBuilder whereBuilder, List<Object> params, String filter) {
        appendWhereForNameSearch(null, whereBuilder, params, filter);
    }

    /**
     * Appends one parenthesized condition and adds one parameter per "?" in the same order. The
     * prefix goes before each column name. filter must not be null.
     */
    public static void appendWhereForNameSearch(String prefix, StringBuilder whereBuilder, List<Object> params, String filter) {
        String filter2 = filter.trim();
        if (prefix == null) {
            prefix = "";
        }
        whereBuilder.append('(');
        int companyDelimIndex = filter2.indexOf(ContactedConfig.getCompanyDelimiter());
        // A filter that is only the delimiter lands here and trims to an empty name, so the
        // pattern "%" matches every name.
        if (companyDelimIndex < 0 || companyDelimIndex == filter2.length() - 1) {
            // A trailing delimiter is ignored and the filter is treated as a name search
            if (companyDelimIndex >= 0 && companyDelimIndex == filter2.length() - 1) {
                filter2 = filter2.substring(0, companyDelimIndex).trim();
            }
            // "Jo" becomes "Jo%", or "%Jo%" when names are not matched from the left.
            String nameToMatch = filter2 + "%";
            if (!ContactedConfig.getSearchNameFromLeft()) {
                nameToMatch = "%" + nameToMatch;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Name LIKE ?");
            params.add(nameToMatch);
        } else if (companyDelimIndex == 0) {
            String companyToMatch = filter2.substring(1).trim() + "%";
            if (!ContactedConfig.getSearchCompanyFromLeft()) {
                companyToMatch = "%" + companyToMatch;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Company LIKE ?");
            params.add(companyToMatch);
        } else if (companyDelimIndex > 0) {
            // Only the first delimiter splits the filter; any later one stays in the company text.
            String nameToMatch2 = filter2.substring(0, companyDelimIndex).trim() + "%";
            String companyToMatch2 = filter2.substring(companyDelimIndex + 1).trim() + "%";
            if (!ContactedConfig.getSearchNameFromLeft()) {
                nameToMatch2 = "%" + nameToMatch2;
            }
            if (!ContactedConfig.getSearchCompanyFromLeft()) {
                companyToMatch2 = "%" + companyToMatch2;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Name LIKE ?");
            params.add(nameToMatch2);
            whereBuilder.append(" AND ");
            whereBuilder.append(prefix);
            whereBuilder.append("py4Company LIKE ?");
            params.add(companyToMatch2);
        }
        whereBuilder.append(')');
    }
}
