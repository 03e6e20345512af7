#!/bin/sh
# Issues the TLS client certificate of a RADIUS user with openssl, signed by the CA of the
# certificate directory (made on first use): <dir>/<user>_<domain>.p12, protected by the password,
# also copied to the Tomcat directory. Prints the serial number of the certificate.
# usage: create_user_cert.sh user domain password days subject cert_dir tomcat_dir
set -e
user=$1 domain=$2 password=$3 days=$4 subject=$5 dir=$6 tomcat=$7
mkdir -p "$dir" "$tomcat"
if [ ! -f "$dir/ca.key" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=RADIUS NBI CA" \
        -keyout "$dir/ca.key" -out "$dir/ca.crt" 2>/dev/null
fi
base="$dir/${user}_${domain}"
openssl req -newkey rsa:2048 -nodes -subj "$subject" -keyout "$base.key" -out "$base.csr" 2>/dev/null
openssl x509 -req -in "$base.csr" -CA "$dir/ca.crt" -CAkey "$dir/ca.key" -set_serial "0x$(openssl rand -hex 8)" \
    -days "$days" -out "$base.crt" 2>/dev/null
openssl pkcs12 -export -in "$base.crt" -inkey "$base.key" -certfile "$dir/ca.crt" -passout "pass:$password" \
    -out "$base.p12"
rm -f "$base.csr" "$base.key"
cp "$base.p12" "$tomcat/"
openssl x509 -in "$base.crt" -noout -serial | cut -d= -f2
