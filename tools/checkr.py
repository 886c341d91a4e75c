import re,subprocess,os
os.makedirs('/tmp/rgen',exist_ok=True)
subprocess.run('aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -J /tmp/rgen',shell=True,check=True)
a=open('/tmp/rgen/com/syleren/R.java').read(); b=open('src/main/java/com/syleren/R.java').read()
def parse(s):
    d={}
    for m in re.finditer(r'class (\w+) \{(.*?)\n    \}', s, re.S):
        for n,v in re.findall(r'int (\w+)=(0x[0-9a-f]+);', m.group(2)): d[(m.group(1),n)]=v
    return d
A=parse(a);B=parse(b)
bad=[(k,A[k],B.get(k)) for k in A if B.get(k)!=A[k]]
print(len(A),'resources generated; mismatches:',bad[:20])
